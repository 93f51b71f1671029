/*
 * Holds ranges as three parallel arrays filled by the loader and finds the service whose inclusive
 * range holds a number. The binary search over begins needs the file sorted by begin.
 */
package ru.torteza.services.identify.range;

import java.io.File;
import java.util.Arrays;

final class ArrayRangeIdentifier extends AbstractRangeIdentifier {
    private int[] begins;
    private int[] ends;
    private short[] services;
    private boolean loaded = false;

    public ArrayRangeIdentifier(File dir) {
        super(dir);
    }


    @Override
    protected final void setCount(int count) {
        begins = new int[count];
        ends = new int[count];
        services = new short[count];
    }


    @Override
    protected final void addEntry(int index, String begin, String end, short operator) {
        begins[index] = Integer.parseInt(begin);
        ends[index] = Integer.parseInt(end);
        services[index] = operator;
    }


    @Override
    protected final void clearEntries() {
        // services keeps its values; the false loaded flag is what makes identify return -1.
        begins = ends = null;
        loaded = false;
    }


    @Override
    protected final void markLoaded() {
        this.loaded = true;
    }


    @Override
    public final short identify(String number) {
        int index;
        if (loaded && begins != null) {
            final int val = Integer.parseInt(number);
            // An exact begin match returns at once, which is why the later scans test for a begin
            // strictly below the value.
            if ((index = Arrays.binarySearch(begins, val)) >= 0)
                return services[index];
            // A miss gives the insertion point. For example, with begins 100,200 and ends 150,250,
            // the value 120 lands at 1, the scan left reaches 100, and 150 covers 120, so
            // services[0] is returned; 170 fails the end test and gives -1.
            if ((index = -index - 1) < begins.length) {
                if (begins[index] > val) { /* такого начала нет в массиве, поэтому ищем в тех которые левее*/
                    for (int i = index - 1; i >= 0; i--)
                        if (begins[i] < val) {
                            if (ends[i] >= val)
                                return services[i];
                            break;
                        }
                } else {
                    for (int i = index; i < begins.length; i++)
                        if (ends[i] >= val) {
                            if (begins[i] < val)
                                return services[i];
                            break;
                        }
                }
            } else if (begins[begins.length - 1] < val && ends[begins.length - 1] >= val)
                return services[begins.length - 1];
        }
        return -1; /*сервис не найден*/
    }
}
