/*
 * Holds the connectors that LockerImpl checks before each round and the controllers it addresses
 * by index; the two arrays may differ in length.
 */
package ru.torteza.locker2.impl.vc;

/**
 * A locker's links and its boards; a board's index is its controller number.
 */
public class BoardSet {

    private final Connector[] connectors;
    private final Controller[] controllers;

    public BoardSet(Connector[] connectors, Controller[] controllers) {
        if (connectors == null) throw new IllegalArgumentException("Connectors is null");
        if (controllers == null) throw new IllegalArgumentException("Controllers is null");
        // Cloning here and in getConnectors keeps callers from swapping entries after
        // construction.
        this.connectors = connectors.clone();
        this.controllers = controllers.clone();
    }

    public Connector[] getConnectors() {
        return connectors.clone();
    }

    public int getBoardCount() {
        return controllers.length;
    }

    public Controller getController(int board) {
        // No range check: an index past the boards throws ArrayIndexOutOfBoundsException.
        return controllers[board];
    }
}
