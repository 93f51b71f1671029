package ru.torteza.dynamic.input.model.exception;

/**
 * Thrown when a model element or transport message is built with a missing or empty required
 * value.
 */
public class WrongArgumentException extends Exception {

    public WrongArgumentException(String message) {
        super(message);
    }

    public WrongArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
