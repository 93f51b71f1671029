package ru.torteza.hdw;

/**
 * Thrown when a device's firmware or software update fails.
 */
public class UpdateFailureException extends Exception {

    public UpdateFailureException() {
    }

    public UpdateFailureException(String message) {
        super(message);
    }

    public UpdateFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateFailureException(Throwable cause) {
        super(cause);
    }
}
