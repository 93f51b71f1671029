/*
 * Stateless static helpers for byte-level data: reading 16-bit values, writing 16-, 32- and 64-bit
 * values in either byte order, hex formatting and parsing, XOR of equal-length arrays, a
 * printable-character test, display of control characters and packed BCD decoding. Callers pass
 * the buffer and the offset. Bounds are checked only by the array itself, so an offset too near
 * the end throws ArrayIndexOutOfBoundsException.
 */
package ru.torteza.utils;

import java.io.UnsupportedEncodingException;

public class ByteUtils {

    /**
     * Keeps only the low 8 bits, so 200 becomes -56 and 256 becomes 0.
     */
    public static byte toByte(int i) {
        return (byte) i;
    }

    /**
     * Masking removes sign extension, so a byte of -1 yields 255.
     */
    public static int toUnsigned(byte i) {
        return i & 0xFF;
    }

    /** Reads an unsigned big-endian 16-bit value. */
    public static int csbe(byte[] data, int start) {
        // With bytes 0x12, 0x34 at start the result is 0x1234; masking each byte first stops a
        // byte like 0xFF from filling the upper bits with ones.
        return ((data[start] & 0xFF) << 8)
                + (data[start + 1] & 0xFF);
    }

    /** Reads an unsigned little-endian 16-bit value. */
    public static int csle(byte[] data, int start) {
        // The same bytes 0x12, 0x34 give 0x3412 here.
        return ((data[start + 1] & 0xFF) << 8)
                + (data[start] & 0xFF);
    }

    /** Writes a big-endian 16-bit value. */
    public static void ssbe(byte[] data, int start, int value) {
        // Only the low 16 bits of value are stored; higher bits are dropped.
        data[start] = toByte((value >> 8) & 0xFF);
        data[start + 1] = toByte(value & 0xFF);
    }

    /** Writes a little-endian 16-bit value. */
    public static void ssle(byte[] data, int start, int value) {
        data[start] = toByte(value & 0xFF);
        data[start + 1] = toByte((value >> 8) & 0xFF);
    }

    /** Writes a big-endian 32-bit value. */
    public static void sibe(byte[] data, int start, int value) {

        // The byte cast keeps only the low 8 bits, so no mask is needed after the 24-bit shift.
        data[start] = toByte(value >>> 24);
        data[start + 1] = toByte((value >> 16) & 0xFF);
        data[start + 2] = toByte((value >> 8) & 0xFF);
        data[start + 3] = toByte(value & 0xFF);
    }

    /** Writes a little-endian 32-bit value. */
    public static void sile(byte[] data, int start, int value) {

        data[start] = toByte(value & 0xFF);
        data[start + 1] = toByte((value >> 8) & 0xFF);
        data[start + 2] = toByte((value >> 16) & 0xFF);
        data[start + 3] = toByte(value >>> 24);
    }

    /** Writes a little-endian 64-bit value. */
    public static void sile8(byte[] data, int start, long value) {

        for (int i = 0; i < 8; i++) {
            // Byte i receives bits 8i to 8i+7, least significant first; the mask discards the sign
            // bits that >> brings in for negative values.
            data[start + i] = toByte((int)((value >> (i * 8)) & 0xFF));
        }    
    }

    /**
     * Returns count_ copies of the low 8 bits of fillByte; zero gives an empty array and a
     * negative count throws NegativeArraySizeException.
     */
    public static byte[] fill(int fillByte, int count_) {

        byte[] res = new byte[count_];
        for (int i = 0; i < count_; i++) {
            res[i] = toByte(fillByte);
        }

        return res;
    }

    /**
     * Returns a new array and leaves both inputs unchanged; either null argument throws
     * NullPointerException and unequal lengths throw IllegalArgumentException.
     */
    public static byte[] xor(byte[] arr1, byte[] arr2) {

        if (arr1 == null || arr2 == null) {
            throw new NullPointerException("");
        }

        if (arr1.length != arr2.length) {
            throw new IllegalArgumentException("Diffrent sizes");
        }

        byte[] res = new byte[arr1.length];

        for (int i = 0; i < res.length; i++) {
            res[i] = toByte((arr1[i]) ^ (arr2[i]));
        }

        return res;
    }

    public static byte[] convertFromHex(String data) {

        // Spaces are stripped so output such as "0A 1B " from toString parses back to two bytes.
        // An odd last digit is ignored because the length is halved, and any other non-hex
        // character throws NumberFormatException.
        data = data.replaceAll(" ", "");

        byte[] res = new byte[data.length() / 2];

        for (int i = 0; i < data.length() / 2; i++) {

            // Pair i covers characters 2i and 2i+1; values 0x80 to 0xFF become negative bytes
            // after the cast.
            res[i] = (byte) Integer.parseInt(data.substring(i << 1, (i << 1) + 2), 16);
        }

        return res;
    }

    public static String toString(byte[] data) {
        
        if (data == null) return "";
        
        String str = "";

        for (byte d : data) {
            // Each byte gives two uppercase digits and a space, so {0x0A, -1} yields "0A FF " with
            // a trailing space.
            str += String.format("%02X ", d);
        }

        return str;
    }

    public static String toHexString(byte[] data) {
        
        if (data == null) return "";
        
        String str = "";

        for (byte d : data) {
            // The same bytes give "0AFF" here, with no separators.
            str += String.format("%02X", d);
        }

        return str;
    }

    /**
     * Only ASCII letters, digits and the listed punctuation count; tab, other symbols and
     * non-ASCII letters return false.
     */
    public static boolean isStringChar(char ch) {

        if ((ch >= 'a') && (ch <= 'z')) {
            return true;
        }

        if ((ch >= 'A') && (ch <= 'Z')) {
            return true;
        }

        if ((ch >= '0') && (ch <= '9')) {
            return true;
        }

        switch (ch) {

            case ' ':
            case '<':
            case '>':
            case '-':
            case '_':
            case '\'':
            case '.':
            case '%':
            case '/':
            case '$':
            case '(':
            case ')':
            case '[':
            case ']':
            case ',':
            case ':':
                return true;
        }

        return false;
    }

    
    
    /** Replaces control characters with their Unicode control picture symbols (U+24xx). */
    public static String escapeControlChar(String s) {
        
        StringBuilder sb = new StringBuilder();
        
        int len = s.length();
        
        // The high byte stays 0x24 and the low byte takes the control code, so decoding as
        // UTF-16BE gives U+2400 plus the code; a tab (9) becomes U+2409.
        byte[] unicode = {0x24, 0x00};
        
        for (int i = 0; i < len ; i++) {
            
            if (s.codePointAt(i) < 32) {
                
                unicode[1] = (byte)s.codePointAt(i);
                
                
                try {
                    // UTF-16BE is a charset every Java platform must support, so the empty catch
                    // below is not expected to run.
                    String c = new String(unicode, "UTF-16BE");
                    
                    sb.append(c);
                } catch (UnsupportedEncodingException e) {
                    
                }
            } else {
                sb.append((char) s.codePointAt(i));
            }
        }
            
        
       return sb.toString();
    }
    
    /**
     * The high nibble is the tens digit and the low nibble the units, so 0x45 gives 4*10+5 = 45;
     * nibbles above 9 are not rejected, so 0x1A yields 1*10+10 = 20.
     */
    public static int convertBCD(byte bcd) {
        
        int res = bcd & 0xff;
        res = res >> 4;
        res = res * 10;
        res += bcd & 0xf;
        
        return res;
        
    }
    
    /**
     * Bytes go most significant first, each adding two decimal digits: {0x12, 0x34} gives
     * 12*100+34 = 1234. An empty array throws ArrayIndexOutOfBoundsException, and results past
     * 2147483647 overflow int.
     */
    public static int convertBCD(byte[] bcdArray) {
        
        int res = convertBCD(bcdArray[0]);
        
        for (int i = 1; i < bcdArray.length; i++) {
            res *= 100;
            res += convertBCD(bcdArray[i]);
        }
        
        return res;
    }
    
}
