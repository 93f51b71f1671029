/*
 * Checked exception raised when a scenario refers to a form that does not exist; like Exception,
 * it carries an optional message and cause.
 */
package ru.torteza.parser.uni;

/**
 * A form named by a scenario does not exist.
 */
public class FormNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public FormNotFoundException() {
    }

    public FormNotFoundException(String message) {
        super(message);
    }

    public FormNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public FormNotFoundException(Throwable cause) {
        super(cause);
    }
}
