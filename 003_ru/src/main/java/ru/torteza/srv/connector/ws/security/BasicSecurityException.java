/*
 * A checked exception whose four constructors pass the message and cause straight to Exception, so
 * the underlying error can be wrapped.
 */
package ru.torteza.srv.connector.ws.security;

/**
 * The server connection could not be secured.
 */
public class BasicSecurityException extends Exception {

    private static final long serialVersionUID = 1L;

    public BasicSecurityException() {
    }

    public BasicSecurityException(String message) {
        super(message);
    }

    public BasicSecurityException(String message, Throwable cause) {
        super(message, cause);
    }

    public BasicSecurityException(Throwable cause) {
        super(cause);
    }
}
