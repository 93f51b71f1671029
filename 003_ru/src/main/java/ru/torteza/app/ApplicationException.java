package ru.torteza.app;

/**
 * A failure while starting or controlling the application, e.g. the stop port being taken or a
 * missing device setting.
 */
public class ApplicationException extends Exception {

    private static final long serialVersionUID = -6684829185534768320L;

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }
}
