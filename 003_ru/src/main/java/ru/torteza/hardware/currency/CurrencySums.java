/*
 * Static helpers that scale or divide a Sum and total or merge denomination counts. Each one
 * builds and returns a new Sum or map and leaves its inputs unchanged. The totalling overloads
 * take either a count map or a list of pieces, and they count only the entries whose currency
 * matches the one asked for.
 */
package ru.torteza.hardware.currency;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class CurrencySums {
    private CurrencySums() {
    }

    /**
     * The result keeps the original currency and only the value is scaled; a null sum is rejected
     * by requireSum before getValue is reached.
     */
    private static Sum multiply(Sum sum, int val) {
        requireSum(sum);
        return new Sum(sum.getValue() * val, sum.getCurrency());
    }

    /**
     * Integer division truncates, so a value of 7 divided by 2 gives 3; a divisor of 0 throws
     * ArithmeticException.
     */
    private static Sum divide(Sum sum, int val) {
        requireSum(sum);
        return new Sum(sum.getValue() / val, sum.getCurrency());
    }

    private static void requireSum(Sum sum) {
        if (sum == null) {
            throw new IllegalArgumentException("Sum is null");
        }
    }

    /**
     * Adds count times nominal for each matching denomination; counts {10 x 3, 50 x 2} give 130. A
     * currency that matches nothing gives a Sum of 0.
     */
    private static Sum sumByCurrency(Map<Denomination, Integer> set, String curr) {
        int sum = 0;
        for (Map.Entry<Denomination, Integer> entry : set.entrySet()) {
            if (entry.getKey().getCurrency().equals(curr)) {
               sum += entry.getValue() * entry.getKey().getNominal();
            }
        }
        return new Sum(sum, curr);
    }

    /**
     * Each list element counts once, so a denomination that appears twice adds its nominal twice.
     */
    private static Sum sumByCurrency(List<Denomination> list, String curr) {
        int sum = 0;
        for (Denomination denomination : list) {
            if (denomination.getCurrency().equals(curr)) {
                sum += denomination.getNominal();
            }
        }
        return new Sum(sum, curr);
    }

    /**
     * Counts for keys present in both maps are added: {A:2} merged with {A:3, B:1} gives {A:5,
     * B:1}.
     */
    private static Map<Denomination, Integer> merge(Map<Denomination, Integer> m1, Map<Denomination, Integer> m2) {
        if (m1 == null) {
            throw new NullPointerException("Map1 is null");
        }

        if (m2 == null) {
            throw new NullPointerException("Map2 is null");
        }

        Map<Denomination, Integer> res = new HashMap<Denomination, Integer>();
        res.putAll(m1);

        Iterator<Map.Entry<Denomination, Integer>> iter = m2.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Denomination, Integer> entry = iter.next();
            Integer value = res.get(entry.getKey());
            res.put(entry.getKey(), (value != null ? value : 0) + entry.getValue());
        }

        return res;
    }



}
