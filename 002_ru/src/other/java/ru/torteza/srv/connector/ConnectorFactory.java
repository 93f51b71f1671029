package ru.torteza.srv.connector;

import ru.torteza.srv.connector.test.TestConnector;
import ru.torteza.srv.connector.ws.WSConnector;

/**
 * Фабрика для инстанцирования классов, реализующих связь с различными серверами
 * В настоящее время, это класс, реализующий WS-связь и "болванка" для тестов
 * @see ConnectorConfiguration
 * @see ConnectorType
 */
public class ConnectorFactory {
    /**
     * A null type returns null. Test and WS build their connectors, and any other value,
     * WS_Pavlovsk included, returns null, so callers must check the result.
     */
    public static ServerInterface createConnector(ConnectorType type,
            ConnectorConfiguration config, ProxyConfiguration pc, AppStateWatcher stateWatcher)
                throws ConnectorConfigurationException {
        if (type == null)
            return null;
        switch(type){
            case Test:
                return new TestConnector();
            case WS:
                return new WSConnector(config, pc, stateWatcher);
            default:
                return null;
        }
    }
}
