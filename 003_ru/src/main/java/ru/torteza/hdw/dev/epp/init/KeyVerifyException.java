/*
 * A checked exception that adds no state to Exception; its four constructors differ only in
 * forwarding a message, a cause or both.
 */
package ru.torteza.hdw.dev.epp.init;

public class KeyVerifyException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeyVerifyException() {
    }

    public KeyVerifyException(String message) {
        super(message);
    }

    public KeyVerifyException(String message, Throwable cause) {
        super(message, cause);
    }

    public KeyVerifyException(Throwable cause) {
        super(cause);
    }
}
