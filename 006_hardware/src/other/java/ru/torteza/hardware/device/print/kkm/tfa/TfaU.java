/*
 * Static helpers that convert between Java values and the byte layouts used in device messages.
 * They handle dates as year-since-2000 fields or Unix seconds, TLV and nested STLV records with
 * two-byte tag and length headers, and variable-length and fixed-length integers written lowest
 * byte first. merge joins encoded pieces, and generateSTLV wraps the merged result. Two bit-count
 * checks validate tax and PA mode masks.
 */
package ru.torteza.hardware.device.print.kkm.tfa;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.torteza.io.util.ByteUtils;

public class TfaU {

    private TfaU() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * Expects at least 3 bytes: year offset from 2000, month from 1 to 12 (stored in Calendar as 0
     * to 11), and day.
     */
    public static Date getDate(byte[] data) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.YEAR, 2000 + ByteUtils.toByte(data[0]));
        calendar.set(Calendar.MONTH, ByteUtils.toByte(data[1]) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, ByteUtils.toByte(data[2]));
        // Exactly 5 bytes also carry hour and minute. Any other length gives midnight of that day.
        if (data.length == 5) {
            calendar.set(Calendar.HOUR_OF_DAY, ByteUtils.toByte(data[3]));
            calendar.set(Calendar.MINUTE, ByteUtils.toByte(data[4]));
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        }
        return calendar.getTime();
    }

    /**
     * Inverse of getDate(byte[]). Returns 5 bytes: year - 2000, 1-based month, day, hour and
     * minute, with seconds dropped.
     */
    public static byte[] getDate(Date date) {
        byte[] res = new byte[5];
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        res[0] = ByteUtils.toByte(calendar.get(Calendar.YEAR) - 2000);
        res[1] = ByteUtils.toByte(calendar.get(Calendar.MONTH) + 1);
        res[2] = ByteUtils.toByte(calendar.get(Calendar.DAY_OF_MONTH));
        res[3] = ByteUtils.toByte(calendar.get(Calendar.HOUR_OF_DAY));
        res[4] = ByteUtils.toByte(calendar.get(Calendar.MINUTE));
        return res;
    }

    /**
     * Generate TLV of given type and <tt>value</tt>
     * @param tag type of TLV (16-bit integer in special format)
     * @param value value of TLV can be null (case when tlv.length = 0)
     * @return byte array of TLV
     */
    public static byte[] generateTLV(final int tag, final byte[] value) {
        int length = 0;
        if (value != null) {
            length = value.length;
        }
        // A 4-byte header is followed by the value. The tag and the length are each written as
        // value then value >> 8, so the lower byte comes first. A null value gives a 4-byte record
        // with length 0.
        byte[] res = new byte[4 + length];
        res[0] = ByteUtils.toByte(tag);
        res[1] = ByteUtils.toByte(tag >> 8);
        res[2] = ByteUtils.toByte(length);
        res[3] = ByteUtils.toByte(length >> 8);
        if (length != 0)
            System.arraycopy(value, 0, res, 4, value.length);
        return res;
    }

    /**
     * Builds the same header as generateTLV, but its value is the concatenation of already-encoded
     * records.
     */
    public static byte[] generateSTLV(final int tag, List<byte[]> values) {
        byte[] v = merge(values);
        byte[] res = new byte[4 + v.length];
        res[0] = ByteUtils.toByte(tag);
        res[1] = ByteUtils.toByte(tag >> 8);
        res[2] = ByteUtils.toByte(v.length);
        res[3] = ByteUtils.toByte(v.length >> 8);
        System.arraycopy(v, 0, res, 4, v.length);
        return res;
    }

    public static byte[] generateVLNle(int src) {
        List<Byte> bytes = new ArrayList<Byte>();
        for (int i = 0; i < 4; i++) {
            int shifted = src >> (8 * i);
            // The test is on the whole remaining shifted value, not a single byte. 0x1234 gives
            // two bytes, 0x34 and 0x12, then stops at i = 2. Zero still emits one byte. A negative
            // src never shifts to 0, so it gives 4 bytes.
            if (shifted == 0 && i != 0) {
                break;
            }
            bytes.add(ByteUtils.toByte(shifted));
        }
        return ByteUtils.listToBytes(bytes);
    }

    /**
     * Concatenates the arrays in list order. An empty list gives an empty array.
     */
    public static byte[] merge(List<byte[]> src) {
        int length = 0;
        for (byte[] value : src) {
            length += value.length;
        }
        byte[] res = new byte[length];
        int totalLenght = 0;
        for (int i = 0; i < src.size(); i++) {
            byte[] d = src.get(i);
            System.arraycopy(d, 0, res, totalLenght, d.length);
            totalLenght += d.length;
        }
        return res;
    }

    /**
     * Prepends one zero byte to the generateVLNle encoding, so 0x1234 becomes 00 34 12.
     */
    public static byte[] generateFVLNle(int src) {
        byte[] encoded = generateVLNle(src);
        byte[] result = new byte[encoded.length + 1];
        result[0] = 0;
        System.arraycopy(encoded, 0, result, 1, encoded.length);
        return result;
    }

    public static byte[] generateUT(Date data) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(data);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Minutes and seconds are zeroed, and the leftover milliseconds are dropped by the integer
        // division, giving Unix seconds at the start of the hour. The 4 bytes are written lowest
        // first.
        long seconds = calendar.getTimeInMillis() / 1000;
        byte[] res = new byte[4];
        res[0] = (byte) (seconds & 0xFF);
        res[1] = (byte) (seconds >> 8 & 0xFF);
        res[2] = (byte) (seconds >> 16 & 0xFF);
        res[3] = (byte) (seconds >> 24 & 0xFF);
        return res;
    }

    /**
     * Writes the low size bytes of value, lowest first. value 0x010203 with size 4 gives 03 02 01
     * 00.
     */
    public static byte[] clle(long value, int size) {
        byte[] res = new byte[size];
        for (int i = 0; i < size; i++) {
            res[i] = (byte) ((value >> (i * 8)) & 0xFF);
        }
        return res;
    }

    /**
     * Reads 4 bytes from start as an integer, lowest byte first; this reverses clle with size 4.
     */
    public static long cuile(byte[] data, int start) {
        long res = 0;
        for (int i = 0; i < 4; i++) {
            res += (long) ByteUtils.toByte(data[start + i]) << (i * 8);
        }
        return res;
    }

    /**
     * Reads 2 bytes from start, lowest byte first.
     */
    public static int cusle(byte[] data, int start) {
        int res = 0;
        res += ByteUtils.toByte(data[start]);
        res += ByteUtils.toByte(data[start + 1]) << 8;
        return res;
    }

    /**
     * True only when exactly one of the low 6 bits is set. Higher bits are ignored: 4 passes,
     * while 5 and 0 fail.
     */
    public static boolean isTaxModeCorrect(int taxMode) {
        int bitCount = 0;
        for (int i = 0; i < 6; i++) {
            if ((taxMode & 1) == 1)
                bitCount += 1;
            taxMode >>= 1;
        }
        return bitCount == 1;
    }

    /**
     * True when at most one of the low 7 bits is set, so 0 also passes.
     */
    public static boolean isPaModeCorrect(int paMode) {
        int bitCount = 0;
        for (int i = 0; i < 7; i++) {
            if ((paMode & 1) == 1)
                bitCount += 1;
            paMode >>= 1;
        }
        return bitCount < 2;
    }
}
