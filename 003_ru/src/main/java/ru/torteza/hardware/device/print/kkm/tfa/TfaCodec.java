/*
 * Converts between Java values and the byte layouts used in device frames: dates as
 * year-since-2000, month, day, hour and minute bytes; TLV records with a two-byte little-endian
 * tag and length; minimal little-endian integers; and fixed-width little-endian reads and writes.
 * Every method is static and keeps no state, and encodeTlvList and encodeLengthPrefixed are built
 * on concatBytes and intToBytes.
 */
package ru.torteza.hardware.device.print.kkm.tfa;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.torteza.io.util.ByteUtils;

/**
 * Утильности для ККМ
 */
public final class TfaCodec {

    /**
     * Throwing here also blocks reflective instantiation of this static-only class.
     */
    private TfaCodec() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * @param bytes массив байт
     * @return дата
     */
    public static Date parseDate(byte[] bytes) {
        // Starts from the current time in the default time zone and overwrites its fields; bytes
        // must hold at least three elements. The year byte is an offset from 2000 and the month
        // byte is one-based, hence the minus one for Calendar.
        Calendar time = new GregorianCalendar();
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        time.set(Calendar.YEAR, 2000 + (bytes[0] & 0xFF));
        time.set(Calendar.MONTH, (bytes[1] & 0xFF) - 1);
        time.set(Calendar.DATE, (bytes[2] & 0xFF));

        // Only a five-byte array carries hour and minute; any other length gives midnight of that
        // day.
        if (bytes.length == 5) {
            time.set(Calendar.HOUR_OF_DAY, (bytes[3] & 0xFF));
            time.set(Calendar.MINUTE, (bytes[4] & 0xFF));
        } else {
            time.set(Calendar.HOUR_OF_DAY, 0);
            time.set(Calendar.MINUTE, 0);
            time.set(Calendar.SECOND, 0);
        }
        return time.getTime();
    }

    public static byte[] formatDate(Date date) {
        byte[] result = new byte[5];
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        // Produces the five-byte layout that parseDate reads; the year offset is cast to one byte,
        // so it reads back correctly only for years 2000 through 2255.
        result[0] = (byte) (cal.get(GregorianCalendar.YEAR) - 2000);
        result[1] = (byte) (cal.get(GregorianCalendar.MONTH) + 1);
        result[2] = (byte) (cal.get(GregorianCalendar.DATE));
        result[3] = (byte) (cal.get(GregorianCalendar.HOUR_OF_DAY));
        result[4] = (byte) (cal.get(GregorianCalendar.MINUTE));

        return result;
    }

    /**
     * Lays out the tag low byte, tag high byte, length low byte, length high byte, then the value;
     * a null value gives a four-byte header with length zero. Example: tag 0x3F0 with three value
     * bytes gives F0 03 03 00 followed by those bytes.
     */
    public static byte[] encodeTlv(int tag, byte[] data) {
        int length = (null == data) ? 0 : data.length;
        byte[] result = new byte[length + 4];
        result[0] = (byte) tag;
        result[1] = (byte) (tag >> 8);
        result[2] = (byte) length;
        result[3] = (byte) (length >> 8);
        if (length != 0) {
            System.arraycopy(data, 0, result, 4, data.length);
        }
        return result;
    }

    /**
     * Same header as encodeTlv, with the value made of all list entries joined in order, so
     * several TLV records can be wrapped under one tag.
     */
    public static byte[] encodeTlvList(int tag, List<byte[]> list) {
        byte[] data = TfaCodec.concatBytes(list);
        byte[] result = new byte[4 + data.length];
        result[0] = (byte) tag;
        result[1] = (byte) (tag >> 8);
        result[2] = (byte) (data.length);
        result[3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, result, 4, data.length);
        return result;
    }

    /**
     * Emits bytes low first and stops once the remaining shifted value is zero, always keeping the
     * first byte. Example: 300 gives 2C, then 01, then the shift by 16 is zero and the loop ends;
     * 0 gives one zero byte; a negative value never shifts to zero, so it yields all four bytes.
     */
    public static byte[] intToBytes(int value) {
        List<Byte> t = new ArrayList<Byte>();
        int k;
        for (int i = 0; i < 4; i++) {
            k = value >> (i * 8);
            if ((k == 0 && i != 0)) {
                break;
            }
            t.add((byte) k);
        }
        return ByteUtils.listToBytes(t);
    }

    /**
     * Sums the lengths first so the result is allocated once, then copies each array at the
     * running offset; an empty list gives an empty array.
     */
    public static byte[] concatBytes(List<byte[]> list) {
        int count = 0;
        for (byte[] ba : list) {
            count += ba.length;
        }

        byte[] result = new byte[count];
        count = 0;

        for (int i = 0; i < list.size(); i++) {
            byte[] td = list.get(i);
            System.arraycopy(td, 0, result, count, td.length);
            count += td.length;
        }

        return result;
    }

    /**
     * Puts one 0x00 byte before the intToBytes form, so 300 becomes 00 2C 01.
     */
    public static byte[] encodeLengthPrefixed(int value) {
        byte[] val = TfaCodec.intToBytes(value);
        byte[] result = new byte[val.length + 1];
        result[0] = 0x00;
        System.arraycopy(val, 0, result, 1, val.length);
        return result;
    }

    /**
     * Truncates to the start of the hour (the division drops milliseconds), takes seconds since
     * the epoch and stores the low 32 bits low byte first.
     */
    public static byte[] dateToUnixBytes(Date d) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(d);
        cal.set(GregorianCalendar.MINUTE, 0);
        cal.set(GregorianCalendar.SECOND, 0);
        long result = cal.getTimeInMillis() / 1000;

        byte[] ret = new byte[4];


        ret[0] = (byte) (result & 0xFF);
        ret[1] = (byte) (result >> 8 & 0xFF);
        ret[2] = (byte) (result >> 16 & 0xFF);
        ret[3] = (byte) (result >> 24 & 0xFF);

        return ret;
    }


    /**
     * Writes count bytes of v, least significant byte first.
     */
    public static byte[] longToBytes(long v, int count) {
        byte[] ret = new byte[count];

        for (int i = 0; i < count; i++) {
            ret[i] = (byte) ((v >> (8 * i)) & 0xFF);
        }

        return ret;
    }

    /**
     * Reads four bytes from offset as an unsigned little-endian value, so the result is never
     * negative; offset plus 3 must lie inside the array.
     */
    public static long readUInt32(byte[] data, int offset) {
        long ret = 0;
        for (int i = 0; i < 4; i++) {
            ret += ((long) (data[offset + i] & 0xFF) << (8 * i));
        }
        return ret;
    }

    /**
     * Reads two bytes as an unsigned little-endian value in the range 0 to 65535.
     */
    public static int readUInt16(byte[] data, int offset) {
        int ret = 0;
        ret += (data[offset] & 0xFF);
        ret += ((data[offset + 1] & 0xFF) << 8);
        return ret;
    }

    /**
     * Counts set bits only in the lowest six bits of value, so higher bits are ignored: 0x41
     * counts as one bit and returns true.
     */
    public static boolean hasSingleBit(int value) {
        int ones = 0;
        for (int i = 0; i < 6; i++) {
            if ((value & 0x0001) == 0x0001) {
                ones++;
            }
            value = value >> 1;
        }
        if (ones == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts set bits in the lowest seven bits and returns true for zero or one; 0x81 counts as
     * one bit and returns true.
     */
    public static boolean hasAtMostOneBit(int value) {
        int ones = 0;
        for (int i = 0; i < 7; i++) {
            if ((value & 0x0001) == 0x0001) {
                ones++;
            }
            value = value >> 1;
        }
        if (ones < 2) {
            return true;
        } else {
            return false;
        }
    }
}
