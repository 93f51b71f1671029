package ru.torteza.hardware.utils;

import java.util.Collection;
import java.util.List;

/**
 * Helpers for byte buffers kept as lists and for hex dumps in logs. A dump is two uppercase hex
 * digits per byte separated by spaces: {0x0A, -1} gives "0A FF"; null gives "null".
 */
public final class ByteUtils2 {

    private ByteUtils2() {
    }

    private static String hex(final byte[] data) {
        if (data == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    public static String toHex(final byte[] data) {
        return hex(data);
    }

    public static String toHexString(final byte[] data) {
        return hex(data);
    }

    public static String format(final byte[] data) {
        return hex(data);
    }

    public static String formatBytes(final byte[] data) {
        return hex(data);
    }

    public static String arrayToHex(final byte[] data) {
        return hex(data);
    }

    public static String arrayToString(final byte[] data) {
        return hex(data);
    }

    public static String bytesToString(final byte[] data) {
        return hex(data);
    }

    public static String dump(final byte[] data) {
        return hex(data);
    }

    public static String listToHex(final Collection<Byte> data) {
        return data == null ? "null" : hex(toArray(data));
    }

    public static String listToString(final Collection<Byte> data) {
        return listToHex(data);
    }

    public static String formatList(final Collection<Byte> data) {
        return listToHex(data);
    }

    /**
     * Copies the bytes of the collection into a new array, in iteration order.
     */
    public static byte[] toArray(final Collection<Byte> data) {
        final byte[] res = new byte[data.size()];
        int i = 0;
        for (Byte b : data) {
            res[i++] = b;
        }
        return res;
    }

    public static byte[] toByteArray(final Collection<Byte> data) {
        return toArray(data);
    }

    public static byte[] toBytes(final Collection<Byte> data) {
        return toArray(data);
    }

    /**
     * Adds every byte of data to the end of the list.
     */
    public static void append(final List<Byte> list, final byte[] data) {
        for (byte b : data) {
            list.add(b);
        }
    }

    public static void addBytes(final List<Byte> list, final byte[] data) {
        append(list, data);
    }
}
