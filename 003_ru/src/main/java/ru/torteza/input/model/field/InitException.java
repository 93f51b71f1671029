package ru.torteza.input.model.field;

/**
 * Thrown when an input field cannot be initialised.
 */
public class InitException extends Exception {

    public InitException() {
    }

    public InitException(String message) {
        super(message);
    }

    public InitException(String message, Throwable cause) {
        super(message, cause);
    }

    public InitException(Throwable cause) {
        super(cause);
    }
}
