/*
 * Checked exception for a failed POS terminal operation, built with no arguments, a message, a
 * cause, or both, as with any Exception.
 */
package ru.torteza.pos;

/**
 * A POS terminal operation failed.
 */
public class TortezaPosException extends Exception {

    private static final long serialVersionUID = 1L;

    public TortezaPosException() {
    }

    public TortezaPosException(String message) {
        super(message);
    }

    public TortezaPosException(String message, Throwable cause) {
        super(message, cause);
    }

    public TortezaPosException(Throwable cause) {
        super(cause);
    }
}
