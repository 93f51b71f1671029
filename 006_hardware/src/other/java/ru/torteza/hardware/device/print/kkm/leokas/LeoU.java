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

/**
 * Different utilities
 */
public class LeoU {

    private static final String CHARSET = "CP866";

    private LeoU() {}

    /**
     * Parse byte array into Leo fs description object.
     * @param src array of data
     * @return {@link ru.torteza.hardware.device.print.kkm.leokas.LeoFile} object
     * @throws java.io.UnsupportedEncodingException for reading names
     */
    public static LeoFile parse(byte[] src) throws UnsupportedEncodingException {
        // The description is 24 bytes: name 8, extension 3, attribute 1, size 4, date 8. Shorter
        // input is rejected and extra bytes are ignored.
        if ( src == null ||
                src.length < 24 ) throw new IllegalArgumentException("Incorrenct file description");
        LeoFile res = new LeoFile();
        // Name and extension are decoded with any padding bytes kept; nothing is trimmed here.
        res.setName(new String(Arrays.copyOf(src, 8), CHARSET));
        res.setExt(new String(Arrays.copyOfRange(src, 8, 11), CHARSET));
        res.setAttr(ByteUtils.toByte(src[11]));
        res.setSize(ByteUtils.readUnsignedLE(src, 12, 4));
        res.setcDate(convertDate(Arrays.copyOfRange(src, 16, 24)));

        return res;
    }

    /**
     * Convert data from KKM to Date
     * @param src array with all date elements
     * @return {@link java.util.Date} object
     */
    public static Date convertDate(byte[] src){
        // Byte layout: 0 day, 1 month 1-12, 2 year since 2000, 3 not read, 4 hour, 5 minute, 6
        // second. For example, 15,3,24,x,10,30,0 gives 15 Mar 2024 10:30:00 in the default time
        // zone.
        if (src == null) return null;
        GregorianCalendar gc = new GregorianCalendar();
        // clear() zeroes the milliseconds and other fields, so equal bytes always give equal
        // Dates.
        gc.clear();
        gc.set(2000 + ByteUtils.toByte(src[2]),
                ByteUtils.toByte(src[1])-1,
                ByteUtils.toByte(src[0]),
                ByteUtils.toByte(src[4]),
                ByteUtils.toByte(src[5]),
                ByteUtils.toByte(src[6]));
        return gc.getTime();
    }

    /**
     * Convert String to array of specified size. Strip off or add zeroes
     * if original size less than needed or greater.
     * @param src original string
     * @param resLength length of needed array
     * @return {@code byte[]} array
     */
    public static byte[] convert(String src, int resLength){
        byte[] res = new byte[resLength];
        // getBytes() uses the platform default charset, not CP866. The result is cut or
        // zero-padded to resLength, e.g. "AB" with 4 gives 41 42 00 00.
        byte[] bytes = src.getBytes();
        for (int i=0; i < res.length; i++){
            if(i < bytes.length)
                res[i] = bytes[i];
            else
                res[i] = 0;
        }
        return res;
    }

    /**
     * Convert array of data to string. All terminating zeroes just skipped
     * and not add in resulted {@code String}.
     * @param src array with data
     * @return resulted string
     * @throws java.io.UnsupportedEncodingException for unknown charset
     */
    public static String convertString(byte[] src) throws UnsupportedEncodingException {
        if ( src == null ) return null;
        // Decoding stops at the first zero byte, so "AB\0C" gives "AB". An array with no zero is
        // decoded whole.
        int idx = 0;
        for(byte b : src){
            if (b == 0) break;
            idx++;
        }
        return new String(Arrays.copyOf(src, idx), CHARSET);
    }

    /**
     * Find in {@code List} files {@code List} equivalent {@link LeoFile} object
     * (which contains equivalent name)
     * @param list list for search
     * @param target sample of {@link LeoFile}
     * @return {@link LeoFile} mached sample or {@code null}
     */
    public static LeoFile findEqualFile(List<LeoFile> list, LeoFile target){
        if ( list == null )
            return null;
        // The first entry with an equal full name wins. A null target or a null entry never
        // matches.
        for (LeoFile i : list)
            if ( i != null && target != null)
                if (i.getFullName().equals(target.getFullName()))
                    return i;
        return null;
    }

    /**
     * Return comparator which comparing different {@link LeoFile} objects by
     * name.
     * @return {@code Comparator<LeoFile>}
     */
    public static Comparator<LeoFile> getFilesComparator(){
        return new Comparator<LeoFile>() {
            @Override
            public int compare(LeoFile o1, LeoFile o2) {
                // A null on either side compares as equal, so nulls are left unordered.
                return (o1!=null && o2!=null) ? o1.getName().compareTo(o2.getName()) : 0;
            }
        };
    }

    /**
     * Interface to use in collections like {@link java.util.Collection} when
     * needed remove elements (see {@link #removeIf} method)
     * @param <T> class of objects
     */
    public interface Predicate<T> {
        public boolean test(T o);
    }

    /**
     * Removing object from Collection by some condition (see {@link Predicate}).
     * Behavior is identical the same method in {@code Collection} since Java 8
     * @param list list with removed objects
     * @param p condition
     */
    public static void removeIf(List list, Predicate p){
        // The list's iterator must support remove(). Raw types let the predicate run on any
        // element.
        for(Iterator it = list.iterator(); it.hasNext();){
            Object obj = it.next();
            if (p.test(obj)){
                it.remove();
            }
        }
    }

    /**
     * Return value of {@code Long} or zero
     * @param l {@code Long} value
     * @return long
     */
    public static long toPrimitive(Long l){
        return l != null ? l.longValue() : 0;
    }

    /**
     * Return first possible date for generate report. Time value in resulted date
     * equals zero.
     * @return null or {@link Date} object.
     */
    public static Date getFirstDate() {
        String paramDate;
        try {
            // A property that is absent or not in dd.MM.yyyy form yields null, not an exception. A
            // parsed date has midnight time in the default zone.
            paramDate = AppDefaults.getInstance().getProperty("printer.kkm.firstzdate", "");
            return new SimpleDateFormat("dd.MM.yyyy").parse(paramDate);
        } catch (ParseException ignore) {
            return null;
        }
    }
}
