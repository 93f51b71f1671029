/*
 * Turns tag bytes into text, folds a "high,low" number pair into one integer, and passes any other
 * text through unchanged.
 */
package ru.torteza.hdw.dev.rfid.decoders;

public class ValueDecoder implements TagDecoder {

    private final ByteStringConverter decoder = new ByteStringConverter();

    @Override
    public String decode(byte[] input) {
        String str = decoder.convert(input);

        // Пара чисел "старшее,младшее" собирается в одно значение
        if (str.matches("\\d+,( )?\\d+")) {
            final String[] parts = str.split(",");
            final int high = Integer.parseInt(parts[0].trim());
            final int low = Integer.parseInt(parts[1].trim());
            // For example, "1, 2" gives (1 << 16) + 2 = 65538; a high part of 32768 or more wraps
            // the int and gives a negative result.
            return Integer.toString((high << 16) + low);
        }

        return str;
    }
}
