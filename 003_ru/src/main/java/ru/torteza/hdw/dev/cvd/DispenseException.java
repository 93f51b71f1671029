/*
 * A checked exception adding nothing to Exception, so it must be caught or declared; the four
 * constructors forward message and cause.
 */
package ru.torteza.hdw.dev.cvd;

public class DispenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public DispenseException() {
    }

    public DispenseException(String message) {
        super(message);
    }

    public DispenseException(String message, Throwable cause) {
        super(message, cause);
    }

    public DispenseException(Throwable cause) {
        super(cause);
    }
}
