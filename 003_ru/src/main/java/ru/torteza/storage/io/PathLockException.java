/*
 * A checked exception for a store file lock that failed; the four constructors follow those of
 * Exception and keep the message and cause.
 */
package ru.torteza.storage.io;

/**
 * A store file could not be locked.
 */
public class PathLockException extends Exception {

    private static final long serialVersionUID = 1L;

    public PathLockException() {
    }

    public PathLockException(String message) {
        super(message);
    }

    public PathLockException(String message, Throwable cause) {
        super(message, cause);
    }

    public PathLockException(Throwable cause) {
        super(cause);
    }
}
