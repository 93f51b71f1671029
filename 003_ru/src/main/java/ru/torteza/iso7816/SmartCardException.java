package ru.torteza.iso7816;

/**
 * A smart card command failed. Unchecked: the card processor rethrows it from steps that do
 * not declare it.
 */
public class SmartCardException extends RuntimeException {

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
