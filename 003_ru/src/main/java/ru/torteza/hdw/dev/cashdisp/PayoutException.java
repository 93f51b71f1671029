/*
 * A checked exception with no state of its own, so callers must catch or declare it; constructors
 * forward message and cause.
 */
package ru.torteza.hdw.dev.cashdisp;

public class PayoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public PayoutException() {
    }

    public PayoutException(String message) {
        super(message);
    }

    public PayoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public PayoutException(Throwable cause) {
        super(cause);
    }
}
