/*
 * Checked exception for a UPOS program that could not be run; it has no empty constructor, so each
 * instance carries a message or a cause.
 */
package ru.torteza.pos.upos;

/**
 * The UPOS program could not be run.
 */
public class ExecException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExecException(String message) {
        super(message);
    }

    public ExecException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExecException(Throwable cause) {
        super(cause);
    }
}
