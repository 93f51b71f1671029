/*
 * A checked exception with the four usual Exception constructors. It adds no fields, so only the
 * message and cause carry detail.
 */
package ru.torteza.hardware.currency;

public class CashProfileException extends Exception {

    private static final long serialVersionUID = 1L;

    public CashProfileException() {
    }

    public CashProfileException(String message) {
        super(message);
    }

    public CashProfileException(String message, Throwable cause) {
        super(message, cause);
    }

    public CashProfileException(Throwable cause) {
        super(cause);
    }
}
