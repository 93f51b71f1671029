/*
 * Turns raw tag bytes into text and, when that text holds a Mifare[hex] marker, returns only the
 * hex digits inside the brackets; any other text is returned trimmed.
 */
package ru.torteza.hdw.dev.rfid.decoders;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MifareDecoder implements TagDecoder {
    @Override
    public String decode(byte[] input) {
        String value = new ByteStringConverter().convert(input).trim();
        if (value.matches(".*Mifare\\[[\\da-fA-F]+\\].*")) {
            // The greedy leading .* makes the last marker win when several are present; for
            // example, "id Mifare[04AB] ok" yields "04AB".
            Pattern pattern = Pattern.compile(".*Mifare\\[([\\da-fA-F]+)\\].*");
            Matcher matcher = pattern.matcher(value);
            if (matcher.find()) {
                return matcher.group(1).trim();
            }
        }
        return value;
    }
}
