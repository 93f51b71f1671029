/*
 * Null-tolerant helpers for Sum values: null counts as empty, and sumOf totals the basic sums of a
 * list, giving new Sum(0) for a null or empty list.
 */
package ru.torteza.system.util;

import java.util.List;

import ru.torteza.cash.Sum;

public final class SumUtil {
    
    private SumUtil() {
    }

    public static boolean hasSum(Sum s) {
        return !(s==null || s.isEmpty());
    }
    
    public static boolean isEmptySum(Sum s) {
        return s==null || s.isEmpty();
    }
    
    public static Sum sumOf(List<Sum> sums) {
        int total = 0;
        if (sums != null && !sums.isEmpty()) {
            for (Sum sum : sums) {
                total += sum.getBasicSum();
            }
        }
        return new Sum(total);
    }

}
