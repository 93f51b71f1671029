/*
 * Contract for a Properties set that can report unsaved changes and write itself out.
 */
package ru.torteza.utils;

import java.io.IOException;
import java.util.Properties;

public interface PropertiesStorage {

    Properties getProperties();
    
    boolean isModified();
    
    void store() throws IOException;
}
