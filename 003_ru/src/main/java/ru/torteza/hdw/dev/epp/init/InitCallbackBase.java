/*
 * Abstract base for InitCallback that adds no members; subclasses implement run and execute.
 */
package ru.torteza.hdw.dev.epp.init;

public abstract class InitCallbackBase implements InitCallback {
}
