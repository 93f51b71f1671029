/*
 * Defines the SL857 charset. Its decoders and encoders use the table that MappingLoader loads once
 * under the same name.
 */
package ru.torteza.hdw.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * Кодировка SL857.
 *
 */
final class Sl857Charset extends Charset {

    private static final String CHARSET_NAME = "SL857";
    private final Mapping mapping;

    public Sl857Charset() {
        // A null alias array gives the charset no aliases.
        super(CHARSET_NAME, null);
        mapping = MappingLoader.getMapping(CHARSET_NAME);
    }

    @Override
    public final boolean contains(Charset cs) {
        // Only another SL857 instance counts as contained.
        return (cs instanceof Sl857Charset);
    }

    @Override
    public final CharsetDecoder newDecoder() {
        // Each call builds a new decoder over the shared reverse map.
        return new MappingDecoder(this, mapping.getReverse(), 0.7f, 1.0f);
    }

    @Override
    public final CharsetEncoder newEncoder() {
        return new MappingEncoder(this, mapping.getDirect(), 1.0f, 1.0f);
    }

}
