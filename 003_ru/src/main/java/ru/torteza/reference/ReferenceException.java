package ru.torteza.reference;

/**
 * Thrown when a reference (the terminal's stored server data) cannot be read or saved.
 */
public class ReferenceException extends Exception {

    public ReferenceException() {
    }

    public ReferenceException(String message) {
        super(message);
    }

    public ReferenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReferenceException(Throwable cause) {
        super(cause);
    }
}
