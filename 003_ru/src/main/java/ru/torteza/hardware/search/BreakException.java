/*
 * A checked exception with no state of its own; callers must catch or declare it, and its
 * constructors simply forward message and cause.
 */
package ru.torteza.hardware.search;

public class BreakException extends Exception {

    private static final long serialVersionUID = 1L;

    public BreakException() {
    }

    public BreakException(String message) {
        super(message);
    }

    public BreakException(String message, Throwable cause) {
        super(message, cause);
    }

    public BreakException(Throwable cause) {
        super(cause);
    }
}
