package ru.torteza.input.model.advanced.actions.request;

/**
 * An online request of a scenario could not be carried out by the connector.
 */
public class ConnectorException extends Exception {

    private static final long serialVersionUID = 1L;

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
