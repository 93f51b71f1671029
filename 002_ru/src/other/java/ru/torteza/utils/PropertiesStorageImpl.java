/*
 * Backs a Properties set with a file. The constructor loads the file, or creates it with an empty
 * list when it is missing. isModified compares the set's current hash code with the one recorded
 * at the last load or store, and store rewrites the file and refreshes that record.
 */
package ru.torteza.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertiesStorageImpl implements PropertiesStorage {

    private File file;
    private Properties properties;

    
    /**
     * This is the hash code from the last load or store; a change that leaves the hash equal makes
     * isModified return false.
     */
    private int hash;
    
    public PropertiesStorageImpl(File file) throws IOException {

        if (file == null) {
            throw new NullPointerException("File is null");
        }

        this.file = file;

        properties = new Properties();

        if (!this.file.exists()) {
            // A missing file is created and then written with an empty property list.
            this.file.createNewFile();
            try (FileOutputStream os = new FileOutputStream(file)) {
                properties.store(os, "");
            }
        } else {
            try (FileInputStream is = new FileInputStream(file)) {
                properties.load(is);
            }
        }
        
        hash = properties.hashCode();
        
    }

    @Override
    public Properties getProperties() {
        return properties;
    }    
    
    @Override
    public boolean isModified() {
        return hash != properties.hashCode();
    }
    
    
    @Override
    public synchronized void store() throws IOException {

        try (FileOutputStream os = new FileOutputStream(file)) {
            properties.store(os, "");
        }
        
        // This is recomputed only after the write finishes, so a failed store leaves isModified
        // true.
        hash = properties.hashCode();
    }

}
