/*
 * Checked exception for a POS terminal that does not answer in time; despite the name, it is
 * unrelated to java.util.concurrent.TimeoutException.
 */
package ru.torteza.pos;

/**
 * A POS terminal did not answer in time.
 */
public class TimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public TimeoutException() {
    }

    public TimeoutException(String message) {
        super(message);
    }

    public TimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public TimeoutException(Throwable cause) {
        super(cause);
    }
}
