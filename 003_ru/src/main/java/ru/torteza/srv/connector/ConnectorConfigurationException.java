/*
 * A checked exception whose four constructors mirror Exception's, so a message, a cause or both
 * can be attached and the cause keeps its stack trace.
 */
package ru.torteza.srv.connector;

/**
 * The server connector settings are wrong.
 */
public class ConnectorConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectorConfigurationException() {
    }

    public ConnectorConfigurationException(String message) {
        super(message);
    }

    public ConnectorConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectorConfigurationException(Throwable cause) {
        super(cause);
    }
}
