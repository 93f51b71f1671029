/*
 * Loads a Properties file into memory on construction, creating the file with an empty property
 * list if it does not exist. Callers change the returned Properties object directly. isModified
 * reports whether its hashCode differs from the one recorded at load or at the last store, and
 * store writes everything back and takes a new snapshot.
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
    private int hash;

    public PropertiesStorageImpl(File file) throws IOException {
        if (file==null) throw new NullPointerException("File is null");
        this.file = file;
        properties=new Properties();
        // createNewFile only makes an empty file; the store call that follows writes the empty
        // property list into it.
        if (!this.file.exists()) {
            this.file.createNewFile();
            try (FileOutputStream os=new FileOutputStream(file)) {
                properties.store(os, "");
            }
        }else{
            try (FileInputStream is= new FileInputStream(file)) {
                properties.load(is);
            }
        }
        hash=properties.hashCode();
    }

    @Override
    public Properties getProperties() {
        // Returns the live object, not a copy, so edits made by callers are what isModified and
        // store see.
        return properties;
    }

    @Override
    public boolean isModified() {
        // Change detection relies on hashCode alone, so edits that restore the earlier entries
        // read as unmodified.
        if (hash!= properties.hashCode()){
            return true;
        }else return false;
    }

    @Override
    public synchronized void store() throws IOException {
        try (FileOutputStream os=new FileOutputStream(file)) {
            properties.store(os, "");
        }
        hash=properties.hashCode();
    }
}
