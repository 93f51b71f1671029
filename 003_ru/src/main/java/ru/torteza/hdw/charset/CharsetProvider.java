/*
 * Registers the SL857 and SL857R charsets under their canonical names and hands them to the
 * charset lookup. Building the provider builds both charsets, which loads their tables.
 */
package ru.torteza.hdw.charset;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Поставщик кодировок SL857 и SL857R.
 */
public class CharsetProvider extends java.nio.charset.spi.CharsetProvider {

    private final Map<String, Charset> map = new HashMap<>();

    public CharsetProvider() {
        add(new Sl857Charset());
        add(new Sl857RCharset());
    }

    public Iterator<Charset> charsets() {
        return map.values().iterator();
    }

    public Charset charsetForName(String charsetName) {
        // Lookup uses the exact, case-sensitive name, so any other spelling returns null.
        return map.get(charsetName);
    }

    private void add(Charset cs) {
        map.put(cs.name(), cs);
    }

}
