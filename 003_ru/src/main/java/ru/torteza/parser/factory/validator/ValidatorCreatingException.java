/*
 * Checked exception for a validator that cannot be built, with the four usual Exception
 * constructors: empty, message, message with cause, and cause alone.
 */
package ru.torteza.parser.factory.validator;

/**
 * A validator could not be created from its description.
 */
public class ValidatorCreatingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidatorCreatingException() {
    }

    public ValidatorCreatingException(String message) {
        super(message);
    }

    public ValidatorCreatingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ValidatorCreatingException(Throwable cause) {
        super(cause);
    }
}
