package ru.torteza.io.util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Static helpers for byte order conversion, hex text and splitting of byte arrays. Multi-byte
 * reads and writes do no bounds checks, so a short array throws ArrayIndexOutOfBoundsException.
 */
@Deprecated
public final class ByteUtils {

    private static int defaultLineSize = 32;




    /**
     * Разделитель
     */
    private final static String separators = "/-:.,_$%\\()[]<> ";


    // *****************************************************************************************************************
    // Получения форматированного hex представления массивов байтов.
    // *****************************************************************************************************************

    private static String formatHex(byte... data) {
        if (data == null) return "";

        return formatHexBlock(data, 0, data.length, defaultLineSize);
    }



    private static String formatHexWrapped(byte[] data, int lineSize) {
        if (data == null) return "";
        return formatHexBlock(data, 0, data.length, lineSize);
    }



    private static String formatHexRange(byte[] data, int offset, int len) {
        return formatHexBlock(data, offset, len, defaultLineSize);
    }



    private static String formatHexBlock(byte[] data, int offset, int len, int lineSize) {
        if (data == null) return "";

        StringBuilder sb = new StringBuilder();

        for (int index = 0; index < len; index++) {
            if (sb.length() > 0) sb.append(' ');
            if ((index > 0) && (index % lineSize) == 0) sb.append('\n');
            sb.append(String.format("%02x", data[offset + index]));
        }

        return sb.toString();
    }



    private static String formatHexJoined(byte[]... data) {
        if (data == null) return "";

        StringBuilder sb = new StringBuilder();
        int total = 0;

        for (byte[] arr : data) {
            for (int j = 0; j < arr.length; j++) {
                if (total > 0 && total % defaultLineSize == 0)
                    sb.append('\n');
                else if (sb.length() > 0)
                    sb.append(' ');

                sb.append(String.format("%02x", arr[j]));
                total++;
            }
        }

        return sb.toString();

    }



    // *****************************************************************************************************************
    // Методы с массивами байтов.
    // *****************************************************************************************************************

    private static byte[] concatArrays(byte[]... data) {
        int len = 0;

        for (byte[] part : data) {
            len += part.length;
        }

        byte[] res = new byte[len];
        int start = 0;

        for (byte[] part : data) {
            System.arraycopy(part, 0, res, start, part.length);
            start += part.length;
        }

        return res;
    }



    /**
     * Возвращает часть массива байтов, начиная с указанного смещения
     *
     * @param req    массив байтов
     * @param offset смещение
     * @return новый массив байтов, с вырезанной первой частью массива
     */
    private static byte[] copyFromOffset(byte[] req, int offset) {
        final byte[] source = req;
        final int from = offset;
        final int count = req.length - offset;

        byte[] result = new byte[count];
        System.arraycopy(source, from, result, 0, count);

        return result;
    }



    private static byte[] copyRange(byte[] req, int offset, int length) {
        byte[] res = new byte[length];
        System.arraycopy(req, offset, res, 0, length);
        return res;
    }



    /**
     * Разбить массив байтов на записи, разделённые байтом 0x1F.
     *
     * @param data  массив байтов
     * @param token не используется
     * @return массив записей
     */
    public static List<byte[]> splitRecords(byte[] data, int token) {
        List<byte[]> res = new LinkedList<>();
        List<Byte> line = null;

        for (byte copy : data) {
            // Records are split on 0x1F. A leading 0x1F adds no empty record, but a trailing one
            // adds an empty array at the end.
            if ((copy & 0xFF) == 0x1F) {
                if (line != null) res.add(listToBytes(line));
                line = new LinkedList<>();
                continue;
            }

            if (line == null) line = new LinkedList<>();
            line.add(copy);
        }
        // The last record is always added. For empty input line is still null, so the result holds
        // one null element.
        res.add(listToBytes(line));

        return res;
    }



    // *****************************************************************************************************************
    // Методы с целыми числами и приведение типов.
    // *****************************************************************************************************************


    public static byte toByte(int i) {
        return (byte) i;
    }



    public static int toUnsigned(byte i) {
        return i & 0xff;
    }



    /**
     * Читает из массива байтов 16-тибитное целое в представлении BE
     */
    public static int readUint16BE(byte[] data, int start) {
        // Masking with 0xFF stops sign extension of the byte. For bytes 12 34 the result is 0x1234
        // (4660), always in the range 0..65535.
        return ((data[start] & 0xFF) << 8) + (data[start + 1] & 0xFF);
    }



    /**
     * Читает из массива байтов 16-тибитное целое в представлении LE
     */
    public static int readUint16LE(byte[] data, int start) {
        // The same bytes 12 34 read as little-endian give 0x3412.
        return ((data[start + 1] & 0xFF) << 8) + (data[start] & 0xFF);
    }



    /**
     * Читает из массива байтов 32-битное целое в представлении BE
     */
    public static int readInt32BE(byte[] data, int start) {
        // The result is an int, so a top bit of 1 makes it negative: FF FF FF FF reads as -1.
        int res = 0;

        for (int i = 0; i < 4; i++) {
            res <<= 8;
            res += data[start + i] & 0xFF;
        }

        return res;
    }



    /**
     * Читает из массива байтов 32-битное целое в представлении LE
     */
    public static int readInt32LE(byte[] data, int start) {
        int res = 0;

        for (int i = 0; i < 4; i++) {
            // Shifts are 0, 8, 16 and 24. The last byte lands in the sign bit, so the result can
            // be negative as in readInt32BE.
            res += (data[start + i] & 0xFF) << (i << 3);
        }

        return res;
    }



    /**
     * Читает из массива байтов 16, 24 или 32 битное целое в представлении BE.
     * <p/>
     * Чтобы сказать, сколько байтов прочитать - используется {@param byteCount}
     * byteCount - означает количество байтов.
     */
    public static long readUnsignedBE(byte[] data, int start, int byteCount) {
        // A long accumulator keeps four bytes non-negative: FF FF FF FF gives 4294967295. With
        // more than 8 bytes, the earlier bytes are shifted out.
        long res = 0;

        for (int i = 0; i < byteCount; i++) {
            res <<= 8;
            res += (data[start + i] & 0xFF);
        }

        return res;
    }



    /**
     * Читат из массива байтов 16, 24 или 32 битное целое в представлении LE.
     * Как именно прочитать - определяется значением {@param byteCount}. Этот аргумент
     * означает количество байтов которое необходимо прочитать.
     */
    public static long readUnsignedLE(byte[] data, int start, int byteCount) {
        long res = 0;

        for (int i = 0; i < byteCount; i++) {
            // The mask 0xFFL makes the shift work on a long. With an int mask, a byte shifted by
            // 24 would turn negative, and shifts of 32 or more would wrap.
            res += (data[start + i] & 0xFFL) << (i << 3);
        }

        return res;
    }



    /**
     * Записывает в массив байтов беззнаковое 16-битное целое в представлении BE
     */
    public static void writeUint16BE(byte[] data, int start, int value) {
        // Bits above the low 16 are dropped: 0x12345 is written as 23 45.
        data[start] = (byte) ((value >> 8) & 0xFF);
        data[start + 1] = (byte) (value & 0xFF);
    }



    /**
     * Записывает в массив байтов беззнаковое 16-битное целое в представлении LE
     */
    public static void writeUint16LE(byte[] data, int start, int value) {
        data[start] = (byte) (value & 0xFF);
        data[start + 1] = (byte) ((value >> 8) & 0xFF);
    }



    /**
     * Записывает в массив байтов 32 битное значение, в представлении BE
     *
     * @param data  массив
     * @param start смещение
     * @param value значение, которое нужно записать
     */
    private static void writeInt32BE(byte[] data, int start, int value) {
        data[start] = (byte) (value >>> 24);
        data[start + 1] = (byte) ((value >> 16) & 0xFF);
        data[start + 2] = (byte) ((value >> 8) & 0xFF);
        data[start + 3] = (byte) (value & 0xFF);
    }



    /**
     * 32 бита в представлении LE
     */
    public static void writeInt32LE(byte[] data, int start, int value) {
        // Both the >> with a mask and the bare >>> 24 leave exactly one byte in each position.
        data[start] = (byte) (value & 0xFF);
        data[start + 1] = (byte) ((value >> 8) & 0xFF);
        data[start + 2] = (byte) ((value >> 16) & 0xFF);
        data[start + 3] = (byte) (value >>> 24);
    }



    /**
     * 64 бита в представлении LE
     */
    public static void writeInt64LE(byte[] data, int start, long value) {
        for (int i = 0; i < 8; i++) {
            // The shifts of 0..56 work on the long, so all eight bytes are taken from value.
            data[start + i] = (byte) ((value >> (i * 8)) & 0xFF);
        }
    }



    // *****************************************************************************************************************
    // Методы для преобразования массивов.
    // *****************************************************************************************************************


    /**
     * Создает массив данной длины и заполняет его нужным значением
     *
     * @param fillByte заполняющий байт
     * @param count    количество этих байтов
     * @return новый массив байтов
     */
    private static byte[] filledArray(int fillByte, int count) {

        byte[] res = new byte[count];

        for (int i = 0; i < count; i++) {
            res[i] = (byte) fillByte;
        }

        return res;
    }



    private static byte[] xorArrays(byte[] arr1, byte[] arr2) {
        if (arr1 == null || arr2 == null) throw new NullPointerException("Array is not set");

        if (arr1.length != arr2.length) throw new IllegalArgumentException("Diffrent sizes");

        byte[] res = new byte[arr1.length];

        for (int i = 0; i < res.length; i++) {
            res[i] = (byte) (arr1[i] ^ arr2[i]);
        }

        return res;
    }



    private static byte[] xorArraysAt(byte[] arr1, byte[] arr2, int start2) {
        if (arr1 == null || arr2 == null) throw new NullPointerException("Array is not set");

        byte[] res = new byte[arr1.length];

        for (int i = 0; i < res.length; i++) {
            res[i] = (byte) (arr1[i] ^ arr2[start2 + i]);
        }

        return res;
    }



    // *****************************************************************************************************************
    // Методы для преобразования строк в массивы байтов.
    // *****************************************************************************************************************


    /**
     * Проверка строки на то, что она — строковое представление массива hex-байтов
     * <p/>
     * <p>Пример:</p><br/>
     * <tt>10 10 FF 12 34</tt><br/>
     * или<br/>
     * <tt>1010FF1234</tt>
     *
     * @param data строка
     * @return <tt>true</tt> — это hex массив байтов.
     */
    public static boolean isHexString(String data) {
        if (data == null || data.isEmpty()) return false;
        // Spaces are removed anywhere, but other whitespace only at the ends. An internal tab
        // makes the check false.
        data = data.replace(" ", "").trim();

        // An odd digit count is rejected because every byte needs two digits.
        if (data.matches("[0-9a-fA-F]+") && data.length() % 2 == 0) return true;

        return false;
    }



    /**
     * Преобразование строкового представления hex-байтов в массив байтов
     *
     * @param data строка типа 0A 0B FF 10
     * @return массив байтов
     */
    public static byte[] hexToBytes(String data) {
        // There is no validation. A null string throws NullPointerException, a non-hex pair throws
        // NumberFormatException, and an odd final digit is dropped.
        data = data.replaceAll(" ", "");
        byte[] res = new byte[data.length() / 2];

        for (int i = 0; i < data.length() / 2; i++) {
            // parseInt gives 0..255 and the cast wraps it to a signed byte: "FF" becomes -1.
            res[i] = (byte) Integer.parseInt(data.substring((i << 1), (i << 1) + 2), 16);
        }

        return res;
    }



    // *****************************************************************************************************************
    // Методы для преобразования массивов байтов в строки различного вида.
    // *****************************************************************************************************************


    /**
     * Байты в hex строку разделенную пробелами
     *
     * @param data массив байтов.
     */
    public static String bytesToHexSpaced(byte[] data) {
        if (data == null) return "";

        String str = "";

        for (byte b : data) {
            // %X on a negative Byte prints its unsigned value, so -1 gives "FF". Every byte,
            // including the last, is followed by a space: {1, -1} gives "01 FF ".
            str += String.format("%02X ", b);
        }

        return str;
    }



    /**
     * Преобразование массива байтов (в списке) в строку.
     *
     * @param data список байтов.
     */
    public static String listToHex(List<Byte> data) {
        return collectionToHex(data);
    }



    /**
     * Получение hex строки из коллекции байтов.
     */
    private static String collectionToHex(Collection<Byte> data) {
        if (data == null) return "";
        String str = "";

        for (Byte b : data) {
            str += String.format("%02X ", b);
        }

        return str;
    }



    /**
     * Отображение одного байт в виде Hex
     *
     * @param data байт данных
     * @return строковое представление <tt>0x16 </tt>
     */
    public static String intToHexByte(int data) {
        // The argument is an int, so only 0..255 prints as two digits. Larger or negative values
        // print more digits.
        return String.format("0x%02X ", data);
    }



    public static String byteToHex(byte data) {
        // The mask turns the byte into 0..255, so -1 prints as "0xFF " and not as eight digits.
        return String.format("0x%02X ", data & 0xFF);
    }



    public static byte[] listToBytes(List<Byte> data) {
        // A null list gives null, not an empty array.
        if (data == null) return null;
        byte[] res = new byte[data.size()];

        for (int i = 0; i < data.size(); i++) {
            res[i] = data.get(i);
        }

        return res;
    }



    public static String bytesToHex(byte[] data) {
        if (data == null) return "";

        String str = "";

        for (byte b : data) {
            str += String.format("%02X", b);
        }

        return str;
    }



    // *****************************************************************************************************************
    // Различные методы для работы с данными.
    // *****************************************************************************************************************

    public static boolean isPrintable(char ch) {
        // Only ASCII letters, digits and the separators count. Cyrillic and control characters do
        // not.
        if (ch >= 'a' && ch <= 'z') return true;
        if (ch >= 'A' && ch <= 'Z') return true;
        if (ch >= '0' && ch <= '9') return true;
        if (separators.indexOf(ch) >= 0) return true;
        return false;
    }



    public static String toPrintableString(byte[] data) {
        if (data == null) return "";

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < data.length; i++) {
            char symbol = (char) data[i];
            sb.append(isPrintable(symbol) ? symbol : ' ');
        }

        return sb.toString();
    }



    private static boolean hasBits(byte data, int mask) {
        if ((data & mask) > 0) return true;
        return false;
    }



}
