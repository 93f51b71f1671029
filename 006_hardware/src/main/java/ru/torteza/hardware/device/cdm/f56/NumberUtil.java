package ru.torteza.hardware.device.cdm.f56;

import ru.torteza.io.utils.BU;

public class NumberUtil {
    /**
     * A byte's index in this table is the digit it stands for.
     */
    private static final byte[] NUMBERS = new byte[] {
            BU.c(0x30),
            BU.c(0xb1),
            BU.c(0xb2),
            BU.c(0x33),
            BU.c(0xb4),
            BU.c(0x35),
            BU.c(0x36),
            BU.c(0xb7),
            BU.c(0xb8),
            BU.c(0x39)
    };

    /**
     * number must be 0..99; larger or negative values index outside the table and throw.
     */
    public static byte[] totwoDigitDecimal(int number) {
        byte[] ret = new byte[2];
        ret[0] = NUMBERS[number / 10];
        ret[1] = NUMBERS[number % 10];
        return ret;
    }

    public static int toInt(byte first, byte second) {
        return search(first)*10 + search(second);
    }

    /**
     * Returns -1 for a byte not in the table, and toInt folds that into its result.
     */
    private static int search(byte value) {
        for (int i = 0; i < NUMBERS.length; i++){
            if (value == NUMBERS[i])
                return i;
        }
        return -1;
    }

}
