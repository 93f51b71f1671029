/*
 * A checked exception, so callers must handle or declare a box id that matches no box; the four
 * constructors follow those of Exception.
 */
package ru.torteza.storage.cash;

/**
 * No cash box has the given id.
 */
public class BoxNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public BoxNotFoundException() {
    }

    public BoxNotFoundException(String message) {
        super(message);
    }

    public BoxNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public BoxNotFoundException(Throwable cause) {
        super(cause);
    }
}
