/*
 * Checked exception with no state of its own; its four constructors hand an optional message and
 * cause straight to Exception.
 */
package ru.torteza.hdw.dev.ioc;

public class IOControllerException extends Exception {

    private static final long serialVersionUID = 1L;

    public IOControllerException() {
    }

    public IOControllerException(String message) {
        super(message);
    }

    public IOControllerException(String message, Throwable cause) {
        super(message, cause);
    }

    public IOControllerException(Throwable cause) {
        super(cause);
    }
}
