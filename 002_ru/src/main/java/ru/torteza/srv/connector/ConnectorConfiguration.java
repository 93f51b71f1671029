/*
 * Holds a connector's name, type and string parameters, which ConnectorFactory reads when it
 * builds a server connection. Identity rests on the name alone: equals and hashCode ignore type
 * and params, so two configurations with the same name but different types count as equal in sets
 * and maps.
 */
package ru.torteza.srv.connector;

import java.util.HashMap;
import java.util.Map;

/**
 * Класс-обертка для хранения настроечной информации для класса, реализующего
 * связь с сервером
 * @see ConnectorFactory
 */
public class ConnectorConfiguration{
    private ConnectorType type;
    private Map<String, String> params; 
    private String name;
    
    /**
     * All three arguments are required. The params map is stored as given, so later changes by the
     * caller show through getParams.
     */
    public ConnectorConfiguration(String name, ConnectorType type, Map<String, String> params){
        if (name == null)
            throw new IllegalArgumentException("Name should not be null");
        if (type == null)
            throw new IllegalArgumentException("Type should not be null");
        if (params == null)
            throw new IllegalArgumentException("Params should not be null");
        
        this.name = name;
        this.type = type;
        this.params = params;
    }
    
    public ConnectorConfiguration(ConnectorConfiguration oth){
        this.type = oth.type;
        // The copy gets its own HashMap of params, so editing the copy's map leaves the source
        // untouched.
        this.params = new HashMap<String, String>(oth.params);
        this.name = oth.name;
    }
    
     public Map<String, String> getParams() {
        return params;
    }

    public ConnectorType getType() {
        return type;
    }
    
    public String getName(){
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final ConnectorConfiguration other = (ConnectorConfiguration)obj;
        if (this.name != null && this.name.equals(other.name))
            return true;
        return false;
        
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 47 * hash + (this.name != null ? this.name.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "ConnectorConfiguration{type=" + this.type + "params=" + this.params + "name=" + this.name + "}";
    }
    
}
