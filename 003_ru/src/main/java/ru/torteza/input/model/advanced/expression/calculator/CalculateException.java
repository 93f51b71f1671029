/*
 * Checked exception of the calculator package with no state of its own; every constructor passes
 * its message and cause, when given, straight to Exception.
 */
package ru.torteza.input.model.advanced.expression.calculator;

/**
 * A scenario expression could not be evaluated.
 */
public class CalculateException extends Exception {

    private static final long serialVersionUID = 1L;

    public CalculateException() {
    }

    public CalculateException(String message) {
        super(message);
    }

    public CalculateException(String message, Throwable cause) {
        super(message, cause);
    }

    public CalculateException(Throwable cause) {
        super(cause);
    }
}
