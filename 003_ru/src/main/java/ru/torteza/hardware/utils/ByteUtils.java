/*
 * Converts a non-negative integer into a packed BCD byte array of a given width, and renders bytes
 * as lowercase hex text.
 */
package ru.torteza.hardware.utils;

public final class ByteUtils {

    public static byte[] toBcd(int num, int width) {
        if (num < 0) {
            throw new IllegalArgumentException("num");
        } else if (width < 0 || width > 10) {
            throw new IllegalArgumentException("width");
        }
        // Example: num 1234, width 3 gives "001234", then bytes 0x00, 0x12, 0x34; if num has more
        // than width*2 digits, only its leading digits are kept.
        String data = String.format("%0" + (width << 1) + "d", num);
        byte[] res = new byte[width];
        for (int i = 0; i < width; i++) {
            // each pair of decimal digits read as hex gives one packed BCD byte
            res[i] = (byte) Integer.parseInt(data.substring(i << 1, (i << 1) + 2), 16);
        }
        return res;
    }

    public static String toHexString(byte... data) {
        if (data == null || data.length == 0) {
            return "";
        }
        String res = "";
        for (byte b : data) {
            res += String.format("%02x", b);
        }
        return res;
    }
}
