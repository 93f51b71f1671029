/*
 * A checked exception, so callers must catch or declare it. Its four constructors only pass the
 * message and cause on to Exception.
 */
package ru.torteza.fs.client.errors;

/**
 * A file server client could not be created.
 */
public class CreateClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public CreateClientException() {
    }

    public CreateClientException(String message) {
        super(message);
    }

    public CreateClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreateClientException(Throwable cause) {
        super(cause);
    }
}
