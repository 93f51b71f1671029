/*
 * Holds ranges as Range2 objects in file order and finds a number's service by binary search with
 * RangeComparator. The probe is a one-point range, which compares equal to any range that holds
 * it.
 */
package ru.torteza.services.identify.range;

import java.io.File;
import java.util.Arrays;

final class ObjectRangeIdentifier extends AbstractRangeIdentifier {
    private Range2[] ranges;
    private boolean loaded;

    private ObjectRangeIdentifier(File dir) {
        super(dir);
    }


    @Override
    protected final void setCount(int count) {
        this.ranges = new Range2[count];
    }


    @Override
    protected final void addEntry(int index, String begin, String end, short operator) {
        ranges[index] = new Range2(Integer.parseInt(begin), Integer.parseInt(end), operator);
    }


    @Override
    protected final void clearEntries() {
        this.ranges = null;
        this.loaded = false;
    }


    @Override
    protected final void markLoaded() {
        this.loaded = true;
    }


    @Override
    public final short identify(String number) {
        if (loaded && ranges != null) {
            // A negative number makes the probe constructor throw IllegalArgumentException, since
            // Range2 rejects negative bounds.
            final int val = Integer.parseInt(number);
            int index;
            if ((index = Arrays.binarySearch(ranges, new Range2(val, val, (short) 0), new RangeComparator())) >= 0)
                return ranges[index].getService();
        }
        return -1; /*сервис не найден*/
    }
}
