/*
 * Checked exception for a failed POS terminal API call; its constructors only pass their message
 * and cause to Exception.
 */
package ru.torteza.pos.terminal;

/**
 * A POS terminal API call failed.
 */
public class TerminalApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public TerminalApiException() {
    }

    public TerminalApiException(String message) {
        super(message);
    }

    public TerminalApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public TerminalApiException(Throwable cause) {
        super(cause);
    }
}
