package ru.torteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Byte, hex and BCD conversions of the EMV core.
 */
public final class Util {

    private Util() {
    }

    /**
     * Two upper-case hex digits per byte, no separators; null gives "".
     */
    public static String byteArrayToHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(byte2Hex(b));
        }
        return sb.toString();
    }

    public static String byte2Hex(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    /**
     * Hex digits to bytes; spaces are ignored, an odd count gets a leading zero.
     */
    public static byte[] fromHexString(String hex) {
        String s = hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0) {
            s = "0" + s;
        }
        byte[] res = new byte[s.length() / 2];
        for (int i = 0; i < res.length; i++) {
            res[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return res;
    }

    /**
     * Hex with a space between bytes and a line break after every 16 bytes.
     */
    public static String prettyPrintHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(i % 16 == 0 ? '\n' : ' ');
            }
            sb.append(byte2Hex(data[i]));
        }
        return sb.toString();
    }

    public static String prettyPrintHexNoWrap(byte[] data) {
        return prettyPrintHex(data).replace('\n', ' ');
    }

    /**
     * Reads the digits of a hex string as a decimal number: "0643" gives 643.
     */
    public static int binaryHexCodedDecimalToInt(String bcd) {
        return Integer.parseInt(bcd);
    }

    /**
     * The number as packed BCD, two digits a byte, with a leading zero digit for an odd count:
     * 123 gives {0x01, 0x23}.
     */
    public static byte[] intToBinaryEncodedDecimalByteArray(int value) {
        return fromHexString(Integer.toString(value));
    }

    /**
     * The low 16 bits, big-endian.
     */
    public static byte[] intToByteArray2(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Two bytes as an unsigned big-endian number.
     */
    public static int byteToInt(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    /**
     * A resource on the class path, by a path relative to the class or absolute (leading '/').
     *
     * @throws IOException when there is no such resource
     */
    public static InputStream loadResource(Class<?> owner, String path) throws IOException {
        InputStream is = owner.getResourceAsStream(path);
        if (is == null) {
            throw new IOException("Resource not found: " + path);
        }
        return is;
    }
}
