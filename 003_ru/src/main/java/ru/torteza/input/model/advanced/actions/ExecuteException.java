/*
 * Checked exception for scenario actions; it has no empty constructor, so each instance is built
 * from a message, a cause or both.
 */
package ru.torteza.input.model.advanced.actions;

/**
 * A scenario action failed.
 */
public class ExecuteException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExecuteException(String message) {
        super(message);
    }

    public ExecuteException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExecuteException(Throwable cause) {
        super(cause);
    }
}
