/*
 * Raised when the update server lacks a file; the four constructors delegate to UpdateException's
 * message and cause forms, which never set the globalError flag.
 */
package ru.torteza.update.updater.exceptions;

/**
 * A file is missing on the update server.
 */
public class RemoteFileNotFoundException extends UpdateException {

    private static final long serialVersionUID = 1L;

    public RemoteFileNotFoundException() {
    }

    public RemoteFileNotFoundException(String message) {
        super(message);
    }

    public RemoteFileNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public RemoteFileNotFoundException(Throwable cause) {
        super(cause);
    }
}
