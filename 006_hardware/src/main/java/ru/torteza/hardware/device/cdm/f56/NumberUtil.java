/*
 * Converts between an int and a pair of bytes from the NUMBERS table, where a digit's value is its
 * index in the table; totwoDigitDecimal and toInt are inverses for 0 to 99.
 */
package ru.torteza.hardware.device.cdm.f56;

import ru.torteza.io.util.ByteUtils;

public class NumberUtil {
    private static final byte[] NUMBERS = new byte[] {
            ByteUtils.toByte(0x30),
            ByteUtils.toByte(0xb1),
            ByteUtils.toByte(0xb2),
            ByteUtils.toByte(0x33),
            ByteUtils.toByte(0xb4),
            ByteUtils.toByte(0x35),
            ByteUtils.toByte(0x36),
            ByteUtils.toByte(0xb7),
            ByteUtils.toByte(0xb8),
            ByteUtils.toByte(0x39)
    };

    public static byte[] totwoDigitDecimal(int number) {
        byte[] ret = new byte[2];
        // Tens come first, then units, so 42 yields NUMBERS[4], NUMBERS[2]; any value above 99 or
        // below 0 indexes outside the table and throws.
        ret[0] = NUMBERS[number / 10];
        ret[1] = NUMBERS[number % 10];
        return ret;
    }

    public static int toInt(byte first, byte second) {
        return search(first)*10 + search(second);
    }

    private static int search(byte value) {
        for (int i = 0; i < NUMBERS.length; i++){
            if (value == NUMBERS[i])
                return i;
        }
        // A byte not in the table gives -1, and toInt still combines it, so an unknown first byte
        // with a valid 5 returns -5.
        return -1;
    }

}
