/*
 * Keeps a counter as one key in a Java properties file. Each next() reads the whole file,
 * increments the stored number, writes the file back and returns the new value zero-padded to six
 * digits. nextLong and value parse the same entry as a long. The file is read again on every call,
 * so no value is held in memory between calls.
 */
package ru.torteza.cards.v2.connector.sequence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

public class PropertySequence implements SequenceProvider {
    private File file;
    private String propName;

    public PropertySequence(File file, String propName) {
        if (file == null) {
            throw new NullPointerException("File is not set");
        }
        if (propName == null) {
            throw new NullPointerException("Property is not set");
        }
        this.file = file;
        this.propName = propName;
        
    }
    
    /**
     * The lock is this object, so calls are serialised only among callers sharing one instance.
     */
    @Override
    public synchronized String next() throws IOException {
        Properties prop;
        if((prop = readProperties()).getProperty(propName) == null) {
            // A missing key starts at 000000, so the first call returns 000001.
            prop.setProperty(propName, "000000");
        }
        int val = Integer.parseInt(prop.getProperty(propName));
        val++;
        // %06d pads but never truncates: after 999999 the next value is 1000000, seven characters.
        String strValue = String.format("%06d", val);
        prop.setProperty(propName, strValue);
        // The whole property set is written back, so other keys in the same file are kept.
        storeProperties(prop);
        return strValue;
    }

    @Override
    public long nextLong() throws IOException {
        // The padded string is parsed, e.g. "000042" gives 42.
        return Long.parseLong(next());
    }

    @Override
    public long value() throws IOException {
        Properties prop;
        if((prop = readProperties()).getProperty(propName) == null) {
            // An absent key reports 1, the value the first next() would return; nothing is
            // written.
            prop.setProperty(propName, "000001");
        }
        return Long.parseLong(prop.getProperty(propName));
    }

    private  void  storeProperties(Properties prop) throws IOException {
        try(OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file))) {
            prop.store(writer, "tx sequence");
        }
    }

    private  Properties readProperties() throws IOException {
        Properties prop = new Properties();
        // A missing file yields empty properties, so the counter starts fresh instead of failing.
        if(file.exists()){
            try(InputStreamReader reader = new InputStreamReader(new FileInputStream(file))) {
                prop.load(reader);
            }
        }
        return prop;
    }
}
