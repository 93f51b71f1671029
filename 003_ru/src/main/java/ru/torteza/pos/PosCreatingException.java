/*
 * Checked exception for a POS terminal implementation that cannot be created, with the empty,
 * message, message-and-cause and cause-only constructors of Exception.
 */
package ru.torteza.pos;

/**
 * A POS terminal implementation could not be created.
 */
public class PosCreatingException extends Exception {

    private static final long serialVersionUID = 1L;

    public PosCreatingException() {
    }

    public PosCreatingException(String message) {
        super(message);
    }

    public PosCreatingException(String message, Throwable cause) {
        super(message, cause);
    }

    public PosCreatingException(Throwable cause) {
        super(cause);
    }
}
