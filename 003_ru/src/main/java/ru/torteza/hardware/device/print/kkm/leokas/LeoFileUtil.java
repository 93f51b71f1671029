/*
 * Helpers for the leokas file listing. parseFileDescription turns a 24-byte record into a LeoFile,
 * using parseDate for its timestamp and CP866 for its text, and findFile, nameComparator and
 * removeMatching then search, order and filter lists of such files. The remaining helpers pad a
 * string into a byte buffer, decode zero-terminated CP866 text, read the date held in property
 * printer.kkm.firstzdate and unbox nullable longs.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.io.util.ByteUtils;

public final class LeoFileUtil {

    private static final String CHARSET_NAME = "CP866";

    private LeoFileUtil() {
    }

    /**
     * Record layout: bytes 0-7 are the name, 8-10 the extension, 11 the attribute read as
     * unsigned, 12-15 the size via ByteUtils.readUnsignedLE, and 16-23 the creation date. Name and
     * extension are not trimmed, so any padding bytes stay in the strings. Null or shorter input
     * throws IllegalArgumentException, and bytes past 24 are ignored.
     */
    public static LeoFile parseFileDescription(byte[] raw) throws UnsupportedEncodingException {

        if (raw == null || raw.length < 24) {
            throw new IllegalArgumentException("Incorrenct file description");
        }
        LeoFile file = new LeoFile();
        file.setName(new String(Arrays.copyOf(raw, 8), CHARSET_NAME));
        file.setExt(new String(Arrays.copyOfRange(raw, 8, 11), CHARSET_NAME));
        file.setAttr(raw[11] & 0xff);
        file.setSize(ByteUtils.readUnsignedLE(raw, 12, 4));
        file.setcDate(parseDate(Arrays.copyOfRange(raw, 16, 24)));
        return file;

    }

    /**
     * Reads byte 0 as day, 1 as month, 2 as years past 2000, 4 as hour, 5 as minute and 6 as
     * second; bytes 3 and 7 are not read. The month is lowered by one for Calendar's zero-based
     * months, and clear() leaves milliseconds at zero. Example: {15,3,24,x,10,30,5,x} gives 15
     * March 2024 10:30:05 in the default time zone. Null input gives null.
     */
    private static Date parseDate(byte[] raw) {

        Date date = null;
        if (raw != null) {
            GregorianCalendar gc = new GregorianCalendar();
            gc.clear();
            gc.set(
                    2000 + (raw[2] & 0xff),
                    (raw[1] & 0xff) - 1,
                    (raw[0] & 0xff),
                    (raw[4] & 0xff),
                    (raw[5] & 0xff),
                    (raw[6] & 0xff)
            );
            date = gc.getTime();
        }
        return date;
    }

    /**
     * Always returns 64 bytes: the bytes of selected in the platform default charset, cut at 64 or
     * zero-filled after their end.
     */
    public static byte[] toFixedBytes(String selected, int size) {

        byte[] res = new byte[64];
        byte[] selectedBytes = selected.getBytes();
        for (int i = 0; i < res.length; i++) {
            if (i < selectedBytes.length) {
                res[i] = selectedBytes[i];
            } else {
                res[i] = 0;
            }
        }
        return res;
    }

    /**
     * Decodes only up to the first zero byte, so {0x41,0x42,0x00,0x43} gives "AB". With no zero
     * byte the whole array is decoded.
     */
    public static String decodeCp866(byte[] raw) throws UnsupportedEncodingException {
        if (raw == null) {
            return null;
        }
        int len = 0;
        for (byte b : raw) {
            if (b != 0x00) {
                len++;
            } else {
                break;
            }
        }
        return new String(Arrays.copyOf(raw, len), CHARSET_NAME);
    }

    /**
     * Returns the first entry whose getFullName equals the target's. A null list or null target
     * gives null, and null entries are skipped.
     */
    public static LeoFile findFile(
            List<LeoFile> files, LeoFile target) {

        if (files == null) {
            return null;
        }
        for (LeoFile fd : files) {
            if (fd != null && target != null && fd.getFullName().equals(target.getFullName())) {
                return fd;
            }
        }
        return null;
    }

    /**
     * Orders by getName; when either side is null the pair compares as equal.
     */
    public static Comparator<LeoFile> nameComparator() {
        return new Comparator<LeoFile>() {

            @Override
            public int compare(LeoFile o1, LeoFile o2) {
                if (o1 != null && o2 != null) {
                    return o1.getName().compareTo(o2.getName());
                } else {
                    return 0;
                }
            }
        };
    }


    public static interface ElementPredicate<T> {
        boolean matches(T element);
    }

    /**
     * Removing through the iterator keeps the loop valid while the list shrinks; the list must
     * support Iterator.remove.
     */
    public static void removeMatching(List list, ElementPredicate p) {
        Iterator iterator = list.iterator();
        while ( iterator.hasNext() ) {
            Object item = iterator.next();
            if ( p.matches(item) ) {
                iterator.remove();
            }
        }
    }

    /**
     * Parses the property as dd.MM.yyyy, so 01.02.2024 gives 1 February 2024; when parsing throws
     * ParseException the result is null.
     */
    public static Date readFirstZDate() {

        Date firstZDate;
        try {
            String property = AppDefaults.getInstance().getProperty("printer.kkm.firstzdate", "");
            firstZDate = new SimpleDateFormat("dd.MM.yyyy").parse(property);
        } catch (ParseException e) {
            firstZDate = null;
        }
        return firstZDate;
    }

    public static long unboxOrZero(Long num) {
        return num != null ? num : 0;
    }
}
