package ru.torteza.cards.v2.connector.driver;

import java.io.File;

import ru.torteza.cards.v2.connector.ServerConnector;

public class ConnectorFactory {

    private ConnectorFactory() {        
    }
    
    /**
     * type is lowercased into the package name, so Foo loads
     * ru.torteza.cards.v2.connector.foo.Connector. That class needs a public constructor taking
     * a File.
     */
    public static ServerConnector createConnector(String type, File workDir) throws Exception {
        if (type == null) {
            throw new Exception("Wrong type");
        }
        String className = "ru.torteza.cards.v2.connector." + type.toLowerCase() + ".Connector";
        Class cl = Class.forName(className);
        return (ServerConnector) cl.getConstructor(new Class[]{File.class}).newInstance(workDir);
    }
}
