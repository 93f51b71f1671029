/*
 * A checked exception that adds no fields: the four constructors differ only in whether they
 * forward a message, a cause or both.
 */
package ru.torteza.hdw;

public class WrongCommandException extends Exception {

    private static final long serialVersionUID = 1L;

    public WrongCommandException() {
    }

    public WrongCommandException(String message) {
        super(message);
    }

    public WrongCommandException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrongCommandException(Throwable cause) {
        super(cause);
    }
}
