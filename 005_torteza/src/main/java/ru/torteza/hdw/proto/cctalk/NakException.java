/*
 * Checked exception for an invalid command; its four constructors only pass an optional message
 * and cause on to Exception.
 */
package ru.torteza.hdw.proto.cctalk;

/**
 * Invalid command exception
 */
public class NakException extends Exception {

    private static final long serialVersionUID = 1L;

    public NakException() {
    }

    public NakException(String message) {
        super(message);
    }

    public NakException(String message, Throwable cause) {
        super(message, cause);
    }

    public NakException(Throwable cause) {
        super(cause);
    }

}
