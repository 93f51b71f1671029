/*
 * A checked exception with no fields of its own; its constructors pass any message and cause
 * straight through to the Exception base.
 */
package ru.torteza.hdw.dev.crd;

public class TrackErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    public TrackErrorException() {
    }

    public TrackErrorException(String message) {
        super(message);
    }

    public TrackErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public TrackErrorException(Throwable cause) {
        super(cause);
    }
}
