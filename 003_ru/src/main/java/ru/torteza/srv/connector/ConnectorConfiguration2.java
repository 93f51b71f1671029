package ru.torteza.srv.connector;

import java.util.HashMap;
import java.util.Map;

/**
 * Named connector configuration: connector type and parameters.
 */
public class ConnectorConfiguration2 {

    private ConnectorType type;
    private Map<String, String> params;
    private String name;

    /**
     * Creates ConnectorConfiguration2
     *
     * @param name of connector
     * @param type - connector type
     * @param params - connector params
     */
    public ConnectorConfiguration2(String name, ConnectorType type, Map<String, String> params) {
        // Name and type are required. Params may be null and are kept by reference, not copied.
        if (name == null) {
            throw new IllegalArgumentException("Name should not be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("Type should not be null");
        }
        this.name = name;
        this.type = type;
        this.params = params;
    }

    /**
     * Clone configuration
     *
     * @param oth original configuration
     */
    public ConnectorConfiguration2(ConnectorConfiguration2 oth) {
        this.type = oth.type;
        // The params map is copied so that edits to the clone do not reach the original
        // configuration. Null params give an empty map, which the clone's user can fill.
        this.params = oth.params != null ? new HashMap<String, String>(oth.params) : new HashMap<String, String>();
        this.name = oth.name;
    }

    /**
     * Returns connector parameters
     *
     * @return connector parameters
     */
    public final Map<String, String> getParams() {
        return params;
    }

    /**
     * Returns connector type
     *
     * @return connector type
     */
    public final ConnectorType getType() {
        return type;
    }

    /**
     * Returns connector name
     *
     * @return connector name
     */
    public final String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ConnectorConfiguration2 other = (ConnectorConfiguration2) obj;
        // Equality depends only on the name. Type and params are not compared.
        if (this.name == null || !this.name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 47 * hash + (this.name != null ? this.name.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return new StringBuilder("ConnectorConfiguration{type=").append(type).append("params=").append(params).append("name=")
                .append(name).append('}').toString();
    }
}
