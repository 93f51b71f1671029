/*
 * Holds a loaded table as two maps: character to byte for encoding and byte to character for
 * decoding. The maps are stored as given and returned as is, so every holder of this Mapping
 * shares the same maps.
 */
package ru.torteza.hdw.charset;

import java.util.Map;

/**
 * Таблица
 *
 */
final class Mapping {

    private final Map<Character, Byte> direct;
    private final Map<Byte, Character> reverse;

    public Mapping(Map<Character, Byte> direct, Map<Byte, Character> reverse) {
        this.direct = direct;
        this.reverse = reverse;
    }

    public final Map<Character, Byte> getDirect() {
        return direct;
    }

    public final Map<Byte, Character> getReverse() {
        return reverse;
    }

    @Override
    public final String toString() {
        return "Mapping{}";
    }

}
