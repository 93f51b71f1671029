package ru.torteza.update.updater.exceptions;

/**
 * The update list changed on the server during an update.
 */
public class ChangeStoreException extends UpdateException {

    private static final long serialVersionUID = 1L;

    public ChangeStoreException() {
    }

    public ChangeStoreException(String message) {
        super(message);
    }

    public ChangeStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public ChangeStoreException(Throwable cause) {
        super(cause);
    }
}
