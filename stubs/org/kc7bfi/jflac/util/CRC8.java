package org.kc7bfi.jflac.util;

/**
 * Stand-in for the CRC-8 helper of a FLAC library that is not served here: the CRC-8 of the FLAC
 * format (polynomial x^8 + x^2 + x + 1, start value 0, no reflection, no final XOR).
 */
public final class CRC8 {

    private CRC8() {
    }

    public static int calc(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }
}
