package ru.torteza.common;

/**
 * The chip cannot be used; the card must be read by its magnetic stripe.
 */
public class FallbackException extends Exception {

    private static final long serialVersionUID = 1L;

    public FallbackException() {
    }

    public FallbackException(String message) {
        super(message);
    }

    public FallbackException(String message, Throwable cause) {
        super(message, cause);
    }

    public FallbackException(Throwable cause) {
        super(cause);
    }
}
