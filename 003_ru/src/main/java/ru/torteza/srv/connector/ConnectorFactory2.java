package ru.torteza.srv.connector;

import ru.torteza.srv.connector.stub.StubConnector;
import ru.torteza.srv.connector.ws.WSConnector;

/**
 * Creates connectors by connector type.
 */
public final class ConnectorFactory2 {

    /**
     * Creates connector according with given parameters
     *
     * @param type - type of connector
     * @param config - connector configuration
     * @param proxy - connector proxy settings
     * @param stateWatcher - terminal state information provider
     * @return connector, or null for a null or unsupported type
     * @throws ConnectorConfigurationException - error in configuration
     */
    public static AbstractConnector createConnector(ConnectorType type, ConnectorConfiguration2 config,
            ProxyConfiguration proxy, TerminalStateWatcher stateWatcher) throws ConnectorConfigurationException {
        if (type == null) {
            return null;
        }
        // Test returns a StubConnector that ignores config, proxy and watcher. WS passes all three
        // on. Any other type gives null, just as a null type does, so callers must check the
        // result.
        switch (type) {
            case Test:
                return new StubConnector();
            case WS:
                return new WSConnector(config, proxy, stateWatcher);
            default:
                return null;
        }
    }
}
