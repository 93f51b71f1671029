/*
 * A checked exception without fields of its own; each of its four constructors forwards an
 * optional message and cause to Exception.
 */
package ru.torteza.hdw;

public class BusyException extends Exception {

    private static final long serialVersionUID = 1L;

    public BusyException() {
    }

    public BusyException(String message) {
        super(message);
    }

    public BusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public BusyException(Throwable cause) {
        super(cause);
    }
}
