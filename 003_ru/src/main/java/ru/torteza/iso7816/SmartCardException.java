package ru.torteza.iso7816;

/**
 * A smart card command failed.
 */
public class SmartCardException extends Exception {

    private static final long serialVersionUID = 1L;

    public SmartCardException() {
    }

    public SmartCardException(String message) {
        super(message);
    }

    public SmartCardException(String message, Throwable cause) {
        super(message, cause);
    }

    public SmartCardException(Throwable cause) {
        super(cause);
    }
}
