/*
 * Standard tag value extractors, each fitting a byte array to a requested length. Void returns its
 * input untouched; compressed numeric right-pads with 0xFF; numeric left-pads with zeros or drops
 * leading bytes; universal pads with a chosen byte on either side or drops trailing bytes. Every
 * extractor returns a null value, or one already of the requested length, as the same array rather
 * than a copy.
 */
package ru.torteza.iso7816.ext;

import java.util.Arrays;

/**
 * Класс, содержащий стандартные экстракторы значений тегов
 */
public class Extractors {
    public static final TagValueExtractor VOID = new VoidExtractor();
    public static final TagValueExtractor COMPRESSED_NUMERIC = new CompressedNumericExtractor();
    public static final TagValueExtractor NUMERIC = new NumericExtractor();
    public static final TagValueExtractor BINARY = new UniversalExtractor(true, (byte) 0);
    public static final TagValueExtractor TEXT = new UniversalExtractor(true, (byte) 0);

    /**
     * Возвращает значение без изменений
     */
    public final static class VoidExtractor implements TagValueExtractor {

        /**
         * Ignores the length argument entirely.
         */
        @Override
        public final byte[] getValue(byte[] value, int i) {

            return value;
        }


    }

    /**
     * Дополняет короткое значение справа байтами 0xFF
     */
    public final static class CompressedNumericExtractor implements TagValueExtractor {

        @Override
        public final byte[] getValue(byte[] value, int len) {

            // Only shorter values are padded, and longer ones come back unchanged; bytes 12 34
            // with len 4 become 12 34 FF FF.
            if (value != null && value.length < len) {
                byte[] result = new byte[len];
                Arrays.fill(result, (byte) 0xff);
                System.arraycopy(value, 0, result, 0, value.length);
                return result;
            }
            else
                return value;
        }


    }


    /**
     * Дополняет значение нулями слева или обрезает его слева до нужной длины
     */
    public final static class NumericExtractor implements TagValueExtractor {

        @Override
        public final byte[] getValue(byte[] value, int len) {

            if (value != null && value.length != len) {
                if (value.length < len) {
                    byte[] result = new byte[len];
                    Arrays.fill(result, (byte) 0);
                    // Right-aligns the value, so 01 23 with len 4 gives 00 00 01 23.
                    System.arraycopy(value, 0, result, len - value.length, value.length);
                    return result;
                }
                else {
                    byte[] result = new byte[len];
                    //noinspection SuspiciousSystemArraycopy
                    System.arraycopy(value, value.length - len, result, 0, len);
                    return result;
                }
            }
            else
                return value;
        }


    }

    /**
     * Дополняет значение заданным байтом или обрезает его справа до нужной длины
     */
    public final static class UniversalExtractor implements TagValueExtractor {
        /**
         * Chooses which side the padding byte goes on when the value is short.
         */
        private final boolean pad2right;
        private final byte padding;

        public UniversalExtractor(boolean pad2right, byte padding) {
            this.pad2right = pad2right;
            this.padding = padding;
        }

        @Override
        public final byte[] getValue(byte[] value, int len) {

            if (value != null && value.length != len) {
                if (value.length < len) {
                    byte[] result = new byte[len];
                    Arrays.fill(result, padding);
                    // With pad2right the value starts at index 0 and the padding follows it;
                    // otherwise the value is shifted right so the padding leads.
                    System.arraycopy(value, 0, result, (pad2right) ? 0 : len - value.length, value.length);
                    return result;
                }
                else {
                    byte[] result = new byte[len];
                    // Truncation always keeps the leading len bytes, whatever pad2right says.
                    System.arraycopy(value, 0, result, 0, len);
                    return result;
                }
            }
            else
                return value;
        }
    }

}
