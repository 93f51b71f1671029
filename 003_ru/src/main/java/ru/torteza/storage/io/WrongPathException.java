package ru.torteza.storage.io;

/**
 * A store path is missing or is not usable.
 */
public class WrongPathException extends Exception {

    private static final long serialVersionUID = 1L;

    public WrongPathException() {
    }

    public WrongPathException(String message) {
        super(message);
    }

    public WrongPathException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrongPathException(Throwable cause) {
        super(cause);
    }
}
