/*
 * Turns the CRC-32 of the input's UTF-8 bytes into a decimal string and keeps its last four
 * digits.
 */
package ru.torteza.keyclient;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

public final class Checksum {
    public static String computeChecksum(String s) {
        CRC32 crc = new CRC32();

        try {
            crc.update(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        // Example: a CRC of 123 gives "00000123", so "0123" is returned.
        String num = String.format("%08d", crc.getValue());
        return num.substring(num.length() - 4);
    }
}
