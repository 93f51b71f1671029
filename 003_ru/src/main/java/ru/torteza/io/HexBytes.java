package ru.torteza.io;

import java.util.Arrays;

/**
 * Простой объект обертка над массивом байтов с реализованными equals/hashCode
 * используется для сравнения с помощью Map/Set который используют equals и hashCode
 */
public final class HexBytes {

    // region <Поля>

    private final byte[] data;

    /**
     * Filled on the first toString call and reused after that.
     */
    private String hexCache;

    // endregion

    // region <Конструкторы и фабрики>

    public HexBytes(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Data is null");
        }

        // Stored without copying, so equals and hashCode use whatever the array holds at the time
        // of each call.
        this.data = data;
    }

    // endregion

    // region <Аксессоры>

    private byte[] getData() {
        return data;
    }

    private boolean isEmpty() {
        return data.length == 0;
    }

    private int size() {
        return data.length;
    }

    // endregion

    // region <Переопределения Object>

    @Override
    public final boolean equals(Object o) {
        if (this == o ) return true;
        if (!(o instanceof HexBytes)) return false;

        HexBytes that = (HexBytes) o;
        // Compares contents, not identity, so wrappers over equal arrays act as one key in a Map
        // or Set.
        return Arrays.equals(data, that.data);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public final String toString() {
        if (hexCache == null) {
            if (data == null) hexCache = "";
            else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < data.length; i++) {
                    if (sb.length() > 0) sb.append(' ');
                    // Each byte becomes two lowercase hex digits, separated by single spaces; for
                    // example {0x0A, 0xFF} gives "0a ff".
                    sb.append(String.format("%02x", data[i]));
                }
                hexCache = sb.toString();
            }
        }

        // Braces are added on every call; an empty array prints as {}.
        return new StringBuilder("{").append(hexCache).append('}').toString();
    }

    // endregion
}
