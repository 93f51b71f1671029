package ru.torteza.srv.connector;

/**
 * Thrown when the connector to the processing server fails.
 */
public class ConnectorException extends Exception {

    public ConnectorException() {
    }

    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectorException(Throwable cause) {
        super(cause);
    }
}
