/*
 * Checked exception in the modem package with no fields beyond serialVersionUID; the constructors
 * pass message and cause, when given, to Exception.
 */
package ru.torteza.hdw.dev.modem;

public class NotRegisteredException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotRegisteredException() {
    }

    public NotRegisteredException(String message) {
        super(message);
    }

    public NotRegisteredException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotRegisteredException(Throwable cause) {
        super(cause);
    }
}
