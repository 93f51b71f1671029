package ru.torteza.io2;

/**
 * A link to a device board, serial or TCP, that can be reopened after it was lost.
 */
public interface Connection {

    void open() throws NotOpenException;

    boolean isOpen();

    /**
     * Closes the link; closing a closed link does nothing.
     */
    void close();
}
