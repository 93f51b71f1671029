/*
 * A checked exception that adds no fields of its own; its four constructors forward an optional
 * message and cause to Exception.
 */
package ru.torteza.hdw.dev.crd;

public class ActivateException extends Exception {

    private static final long serialVersionUID = 1L;

    public ActivateException() {
    }

    public ActivateException(String message) {
        super(message);
    }

    public ActivateException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivateException(Throwable cause) {
        super(cause);
    }
}
