/*
 * Reports an unusable update store; like the other updater exceptions here, its constructors
 * forward message and cause only, so it is never global.
 */
package ru.torteza.update.updater.exceptions;

/**
 * The update store is not usable.
 */
public class InvalidStoreException extends UpdateException {

    private static final long serialVersionUID = 1L;

    public InvalidStoreException() {
    }

    public InvalidStoreException(String message) {
        super(message);
    }

    public InvalidStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidStoreException(Throwable cause) {
        super(cause);
    }
}
