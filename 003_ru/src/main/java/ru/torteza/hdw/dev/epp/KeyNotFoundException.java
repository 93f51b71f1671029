/*
 * A checked exception without fields of its own: its four constructors forward an optional
 * message, cause or both to Exception.
 */
package ru.torteza.hdw.dev.epp;

public class KeyNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeyNotFoundException() {
    }

    public KeyNotFoundException(String message) {
        super(message);
    }

    public KeyNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public KeyNotFoundException(Throwable cause) {
        super(cause);
    }
}
