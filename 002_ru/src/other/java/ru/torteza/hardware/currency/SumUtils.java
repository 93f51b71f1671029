/*
 * Static helpers for Sum arithmetic and denomination totals: scaling a Sum by an integer, summing
 * nominals of one currency, and merging two count maps by adding counts per key.
 */
package ru.torteza.hardware.currency;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SumUtils {

    public static Sum mul(Sum sum, int val) {
        checkSum(sum);
        return new Sum(sum.getValue() * val, sum.getCurrency());
    }

    public static Sum div(Sum sum, int val) {
        checkSum(sum);
        // Integer division truncates: a value of 10 divided by 3 gives 3. A val of 0 throws
        // ArithmeticException.
        return new Sum(sum.getValue() / val, sum.getCurrency());
    }

    private static void checkSum(Sum sum) {
        if (sum == null) {
            throw new IllegalArgumentException("Sum is null");
        }
    }

    public static Sum calculate(Map<Denomination, Integer> set, String curr) {
		int sum = 0;
		// Entries in other currencies are skipped, and an empty map gives a zero Sum. For example,
		// 2 x 500 plus 1 x 100 gives 1100.
		for (Map.Entry<Denomination, Integer> e : set.entrySet()) {
			if (e.getKey().getCurrency().equals(curr)) {
				sum += e.getValue() * e.getKey().getNominal();
			}
		}
		return new Sum(sum, curr);
    }
	
	public static Sum calculate(List<Denomination> list, String curr) {
		int sum = 0;
		for (Denomination d: list) {
			if (d.getCurrency().equals(curr)) {
				sum += d.getNominal();
			}
		}
		return new Sum(sum, curr);
	}
	
	public static Map<Denomination, Integer> merge(Map<Denomination, Integer> m1, Map<Denomination, Integer> m2) {
			if (m1 == null)
				throw new NullPointerException("Map1 is null");
			if (m2 == null)
				throw new NullPointerException("Map2 is null");
			Map<Denomination, Integer> res = new HashMap<>();
			// Filling a new map from m1 leaves both inputs unchanged. Keys found only in m2 start
			// from 0.
			res.putAll(m1);
			for (Map.Entry<Denomination, Integer> e : m2.entrySet()) {
				Integer value = res.get(e.getKey());
				res.put(e.getKey(), (value != null ? value : 0) + e.getValue());
			}
			return res;
	}
	
}
