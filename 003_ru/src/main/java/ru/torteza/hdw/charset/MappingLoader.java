/*
 * Builds encoding tables from a properties resource named after the encoding and caches one
 * Mapping per name. getMapping is synchronized, so a name is loaded once and every later caller
 * gets the same instance.
 */
package ru.torteza.hdw.charset;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import ru.torteza.hdw.support.StreamCloser;

/**
 * Загрузчик файлов с описаниями таблиц.
 *
 */
class MappingLoader {

    private static final Map<String, Mapping> cache = new HashMap<>();

    private MappingLoader() {
    }

    public synchronized static Mapping getMapping(String encoding) {
        Mapping mapping;
        if ((mapping = cache.get(encoding)) != null)
            return mapping;
        mapping = loadMapping(encoding);
        cache.put(encoding, mapping);
        return mapping;
    }

    private static Mapping loadMapping(String encoding) {
        final Map<Character, Byte> direct = new TreeMap<>();
        final Map<Byte, Character> reverse = new TreeMap<>();

        String key, val;
        byte bt;
        char ch;
        Properties properties = new Properties();
        final InputStream stream;
        if ((stream = MappingLoader.class
                .getResourceAsStream("res/" + encoding + ".map")) != null) {
            try {
                properties.load(stream);
                for (String name : properties.stringPropertyNames()) {
                    if ((key = name).matches("[0-9a-fA-F]{2}")) {
                        bt = (byte) Integer.parseInt(key, 16);
                        ch = (val = properties.getProperty(key)).charAt(0);
                        reverse.put(bt, ch);
                        // The value's first character encodes back to the key's byte, unless the
                        // whole value is itself a key; then that key's hex value gives the byte.
                        // For example, "80=X" alone maps byte 0x80 (cast to -128) to 'X' and 'X'
                        // to -128.
                        direct.put(ch, properties.containsKey(val)
                                ? (byte) Integer.parseInt(properties.getProperty(val), 16)
                                : bt);
                    }
                }
            } catch (IOException e) {
            } finally {
                StreamCloser.closeAll(stream);
            }
        }

        return new Mapping(direct, reverse);
    }

}
