package ru.torteza.hdw.dev.rfid.decoders;

import java.nio.charset.StandardCharsets;

/**
 * Reads a reader's text answer: ASCII, without the line end and the blanks around it.
 */
public class ByteStringConverter {

    public String convert(byte[] input) {
        return new String(input, StandardCharsets.US_ASCII).trim();
    }
}
