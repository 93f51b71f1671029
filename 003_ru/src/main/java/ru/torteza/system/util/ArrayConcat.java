/*
 * Joins two arrays into a new one that has the first array's runtime component type. The first
 * array's elements come first, then the second's.
 */
package ru.torteza.system.util;

import java.lang.reflect.Array;

public final class ArrayConcat {

    // Only the first two arrays are merged
    public static <T> T[] concatenate(T[]... arrays) {
        int size = 0;
        // Fewer than two arguments throw ArrayIndexOutOfBoundsException here.
        for (int n = 0; n < 2; n++) {
            T[] i = arrays[n];
            size += i.length;
        }
        @SuppressWarnings("unchecked")
        T[] ret = (T[]) Array.newInstance(arrays[0].getClass().getComponentType(), size);
        int offs = 0;
        for (int n = 0; n < 2; n++) {
            T[] i = arrays[n];
            System.arraycopy(i, 0, ret, offs, i.length);
            offs += i.length;
        }
        return ret;
    }
}
