/*
 * A checked exception holding no extra data; callers must catch or declare it, and its
 * constructors forward message and cause.
 */
package ru.torteza.hdw.dev.epp.init;

public class CancelException extends Exception {

    private static final long serialVersionUID = 1L;

    public CancelException() {
    }

    public CancelException(String message) {
        super(message);
    }

    public CancelException(String message, Throwable cause) {
        super(message, cause);
    }

    public CancelException(Throwable cause) {
        super(cause);
    }
}
