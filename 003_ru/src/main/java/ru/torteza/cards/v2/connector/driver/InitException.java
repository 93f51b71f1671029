/*
 * Checked exception for a card connector driver that failed to initialize; its four constructors
 * pass a message, a cause, both or neither straight to Exception.
 */
package ru.torteza.cards.v2.connector.driver;

/**
 * A card connector driver could not be initialized.
 */
public class InitException extends Exception {

    private static final long serialVersionUID = 1L;

    public InitException() {
    }

    public InitException(String message) {
        super(message);
    }

    public InitException(String message, Throwable cause) {
        super(message, cause);
    }

    public InitException(Throwable cause) {
        super(cause);
    }
}
