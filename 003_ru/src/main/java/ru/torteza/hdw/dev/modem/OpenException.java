/*
 * Checked modem-package exception, so callers must catch or declare it; its constructors just
 * forward message and cause to Exception.
 */
package ru.torteza.hdw.dev.modem;

public class OpenException extends Exception {

    private static final long serialVersionUID = 1L;

    public OpenException() {
    }

    public OpenException(String message) {
        super(message);
    }

    public OpenException(String message, Throwable cause) {
        super(message, cause);
    }

    public OpenException(Throwable cause) {
        super(cause);
    }
}
