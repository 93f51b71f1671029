/*
 * Checked exception offering the four usual constructor forms (none, message, message with cause,
 * cause), each passing its arguments straight to Exception.
 */
package ru.torteza.cards.v2.model;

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
