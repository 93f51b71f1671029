/*
 * Builds a character/byte mapping for a named encoding from a properties resource, and caches it
 * so that each encoding is read only once.
 */
package ru.torteza.hdw.charset;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import ru.torteza.hdw.utils.IOUtils;

class Loader {
    
    private static final Map<String, Mapping> CACHE = new HashMap();

    /**
     * Synchronized so that two threads can't load the same encoding at once; a missing resource is
     * cached too, as an empty mapping, and never read again.
     */
    public synchronized static Mapping getMapping(String encoding) {
        Mapping m = CACHE.get(encoding);
        if (m != null)
            return m;
        m = loadMapping(encoding);
        CACHE.put(encoding, m);
        return m;
    }

    private static Mapping loadMapping(String encoding) {
        Map<Character, Byte> direct = new TreeMap();
        Map<Byte, Character> reverse = new TreeMap();
        Properties prop = new Properties();
        // The path is relative to this class's package, so it resolves to res/<encoding>.map
        // beside Loader.
        InputStream io = Loader.class.getResourceAsStream("res/" + encoding + ".map");
        if (io != null)
            try {
                prop.load(io);
                for (String key : prop.stringPropertyNames()) {
                    // Only keys of exactly two hex digits are byte entries; any other key serves
                    // only as an override target.
                    if (key.matches("[0-9a-fA-F]{2}")) {
                        byte bt = (byte) Integer.parseInt(key, 16);
                        String val = prop.getProperty(key);
                        // Only the first character of the value is used; an empty value throws,
                        // and that is not caught below.
                        char ch = val.charAt(0);
                        reverse.put(bt, ch);
                        // Decoding always uses the key byte; encoding uses the override if the
                        // character itself is a key, e.g. "c0=A" with "A=41" decodes 0xc0 to 'A'
                        // but encodes 'A' as 0x41.
                        direct.put(ch, prop.containsKey(val) ? (byte) Integer.parseInt(
                                prop.getProperty(val), 16) : bt);
                    }
                }
            } catch (IOException ex) {
            } finally {
                IOUtils.close(io);
            }
        // After an IOException the maps hold whatever entries were read before it.
        return new Mapping(direct, reverse);
    }
}
