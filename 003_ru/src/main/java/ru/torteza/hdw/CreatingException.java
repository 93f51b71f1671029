package ru.torteza.hdw;

/**
 * Thrown when a device, driver or factory cannot be created from its configuration.
 */
public class CreatingException extends Exception {

    public CreatingException() {
    }

    public CreatingException(String message) {
        super(message);
    }

    public CreatingException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreatingException(Throwable cause) {
        super(cause);
    }
}
