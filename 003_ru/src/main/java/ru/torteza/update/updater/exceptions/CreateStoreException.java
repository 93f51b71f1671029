/*
 * Signals that the update store could not be made; the constructors only hand message and cause to
 * UpdateException, which leaves globalError false.
 */
package ru.torteza.update.updater.exceptions;

/**
 * The update store could not be created.
 */
public class CreateStoreException extends UpdateException {

    private static final long serialVersionUID = 1L;

    public CreateStoreException() {
    }

    public CreateStoreException(String message) {
        super(message);
    }

    public CreateStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreateStoreException(Throwable cause) {
        super(cause);
    }
}
