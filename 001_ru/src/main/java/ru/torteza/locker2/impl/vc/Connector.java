package ru.torteza.locker2.impl.vc;

/**
 * The link to the boards; it is checked, and reopened when lost, before each round.
 */
public interface Connector {

    void ensureConnected();
}
