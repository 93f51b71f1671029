package ru.torteza.hdw.dev.cashacc.impl;

/**
 * Empty abstract base that declares no members for subclasses to implement.
 */
public abstract class BaseCashAcceptorDriver {
}
