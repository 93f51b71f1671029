/*
 * Holds the DataFormatter implementations that FormatterFactory creates. Each one is stateless, so
 * a single instance can be reused for every card read.
 */
package ru.torteza.hdw.dev.idr;

import org.apache.commons.codec.binary.Base64;

import ru.torteza.io.ByteUtil;

class Formatters {
    /**
     * Reads the bytes as one big-endian unsigned number in decimal; an empty array gives "0".
     */
    public static class LongFormatter implements DataFormatter {
        @Override
        public String format(byte[] rdc) {
            long result = 0;
            for (int i = 0; i < rdc.length; i++) {
                // The total is shifted left one byte and the next byte is added, so the first byte
                // ends up most significant: 0x01 0x02 gives 258. With more than 8 bytes the
                // leading ones are shifted out, and 8 bytes with the top bit set print as a
                // negative number.
                result = (result << 8) + ByteUtil.toUnsigned(rdc[i]);
            }
            return Long.toString(result);
        }

        @Override
        public String toString() {
            return "LongFormatter{" +
                    "}";
        }
    }

    public static class Base64Formatter implements DataFormatter {

        @Override
        public String format(byte[] rdc) {
            // A new codec is created on each call; encodeAsString yields standard Base64 text with
            // padding.
            Base64 base64 = new Base64();
            return base64.encodeAsString(rdc);
        }

        @Override
        public String toString() {
            return "Base64Formatter{" +
                    "}";
        }
    }

    /**
     * Prints each byte as two hex digits, optionally separated by spaces and uppercased.
     */
    public static class HexFormatter implements DataFormatter {
        private final boolean upperCase;
        private final boolean addSpace;
        private final boolean removeSuffix;

        public HexFormatter(boolean upperCase, boolean addSpace, boolean removeSuffix) {
            this.upperCase = upperCase;
            this.addSpace = addSpace;
            this.removeSuffix = removeSuffix;
        }

        @Override
        public String format(byte[] rdc) {
            StringBuilder result = new StringBuilder();
            int size = rdc.length;
            // A 6-byte value is cut down to its first 4 bytes
            if (rdc.length == 6 && removeSuffix) {
                size = 4;
            }
            for (int i = 0; i < size; i++) {
                // A separator is added only once something has been written, so there is no
                // leading or trailing space: 0x0A 0xFF gives "0a ff".
                if (addSpace && result.length() > 0) {
                    result.append(' ');
                }
                // The %02x format keeps the leading zero, so 0x05 becomes "05" and every byte
                // takes exactly two characters.
                result.append(String.format("%02x", ByteUtil.toUnsigned(rdc[i])));
            }
            // Digits are written lowercase and uppercased all at once here, after the string is
            // built.
            if (upperCase) {
                return result.toString().toUpperCase();
            }
            return result.toString();
        }

        @Override
        public String toString() {
            return "HexFormatter{" +
                    "upperCase=" + upperCase +
                    ", addSpace=" + addSpace +
                    ", removeSuffix=" + removeSuffix +
                    '}';
        }
    }

    public static class TextFormatter implements DataFormatter {
        @Override
        public String format(byte[] rdc) {
            // Short input returns the literal text "error" rather than throwing, so callers always
            // get a string back.
            if (rdc.length < 3) {
                return "error";
            }
            // Prints the third byte padded to 3 digits, then the value read from the first two
            // bytes (low byte first) padded to 5 digits. Any bytes after the third are ignored.
            return String.format("%03d,%05d", ByteUtil.toUnsigned(rdc[2]), ByteUtil.readUnsigned(rdc, 0, 2, ByteUtil.ByteOrder.LittleEndian));
        }

        @Override
        public String toString() {
            return "TextFormatter{" +
                    '}';
        }
    }

}
