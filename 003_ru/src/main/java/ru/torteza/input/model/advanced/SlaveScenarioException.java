/*
 * Checked exception that SlaveScenarioParser.parse throws to report a failure; its constructors
 * carry an optional message and cause to Exception without adding state.
 */
package ru.torteza.input.model.advanced;

/**
 * A slave scenario could not be parsed.
 */
public class SlaveScenarioException extends Exception {

    private static final long serialVersionUID = 1L;

    public SlaveScenarioException() {
    }

    public SlaveScenarioException(String message) {
        super(message);
    }

    public SlaveScenarioException(String message, Throwable cause) {
        super(message, cause);
    }

    public SlaveScenarioException(Throwable cause) {
        super(cause);
    }
}
