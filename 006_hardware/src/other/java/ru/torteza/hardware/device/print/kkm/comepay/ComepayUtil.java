/*
 * Decodes raw bytes read from a fiscal register: little-endian and big-endian 16-bit integers,
 * little-endian integers of any length, packed-BCD dates, and error texts from a resource bundle.
 * The report parsers call these static helpers with absolute offsets into one shared buffer, so
 * every offset a caller passes is counted from the start of the whole record.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import ru.torteza.hardware.utils.BCDUtils;

public class ComepayUtil {

    /**
     * Expects six digits in day, month, two-digit year order, as three BCD bytes give when
     * converted.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
    /**
     * Seconds come first, then minutes, hours, day, month, year, matching three time bytes
     * followed by three date bytes.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("ssmmHHddMMyy");

    public static String getMessage(int error) {
        ResourceBundle bundle = ResourceBundle.getBundle("ru.torteza.hardware.device.print.kkm.comepay.messages");
        try {
            // Error codes are keyed by their decimal text, so code 5 looks up "5"; any failure, a
            // missing key included, falls back to the "undefined" entry.
            return bundle.getString(String.format("%d",error));
        } catch (Throwable ex) {
            return bundle.getString("undefined");
        }
    }

    // Little-endian 16-bit value
    public static int parseShort(byte[] src, int pos) {
        // For example, bytes 0x34 0x12 give 0x1234.
        return (src[pos + 1] & 0xFF) << 8 | src[pos] & 0xFF;
    }

    // Big-endian 16-bit value
    public static int parseBCDShort(byte[] src, int pos) {
        return (src[pos] & 0xFF) << 8 | src[pos + 1] & 0xFF;
    }

    // Little-endian value of len bytes
    public static long parseLong(byte[] src, int sidx, int len) {
        long value = 0;
        for (int i = 0; i < len; i++) {
            // Walks from the last byte back to the first, so bytes 01 02 with len 2 give 0x0201.
            value = value << 8 | src[sidx + len - i - 1] & 0xFF;
        }
        return value;
    }

    public static long parseLong(byte[] src, int sidx) {
        return parseLong(src, sidx, 4);
    }


    public static Date parseDate(byte[] src, int sidx) throws ParseException {
        byte[] data = new byte[3];
        // The byte at sidx is skipped and only the three after it are read.
        System.arraycopy(src, sidx + 1, data, 0, 3);
        return dateFormat.parse(BCDUtils.bcdToAscii(data));
    }

    public static Date parseDateTime(byte[] src, int sidx) throws ParseException {
        byte[] time = new byte[3];
        byte[] date = new byte[3];
        System.arraycopy(src, sidx, time, 0, 3);
        // Time comes from sidx..sidx+2 and date from sidx+4..sidx+6; the byte at sidx+3 is
        // skipped, so each date-time spans seven bytes.
        System.arraycopy(src, sidx + 4, date, 0, 3);
        return dateTimeFormat.parse(BCDUtils.bcdToAscii(time) + BCDUtils.bcdToAscii(date));
    }
}
