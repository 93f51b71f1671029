package ru.torteza.storage.cash;

/**
 * An operation is not allowed on a cash box in its state.
 */
public class WrongOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    public WrongOperationException() {
    }

    public WrongOperationException(String message) {
        super(message);
    }

    public WrongOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrongOperationException(Throwable cause) {
        super(cause);
    }
}
