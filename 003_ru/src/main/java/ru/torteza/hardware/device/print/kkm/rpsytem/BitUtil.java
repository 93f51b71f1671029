/*
 * Tests whether the given zero-based bit of a byte is set.
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

public final class BitUtil {
    public static boolean isBitSet(byte b, int bit) {
        if ((b & (1 << bit)) > 0) return true;
        return false;
    }
}
