/*
 * Keeps denomination counts for a fixed set of accepted currency codes. The constructor checks
 * that every code is non-null and three characters long, then stores a read-only view of the set.
 * Both add methods reject a denomination whose currency is not in that set, so the shared counts
 * map only ever holds accepted currencies. getSum walks the same map and totals one currency.
 */
package ru.torteza.hardware.currency.add;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.Sum;

public final class MultiCurrencyKeeper {
    /**
     * unmodifiableSet wraps the caller's set rather than copying it, so later changes the caller
     * makes to that set still show through here.
     */
    private final Set<String> currencies;

    private final Map<Denomination, Integer> counts = new HashMap<Denomination, Integer>();


    /**
     * The first bad element aborts construction. An empty set is accepted, but it yields a keeper
     * that rejects every add.
     */
    private MultiCurrencyKeeper(Set<String> currencies) {
        if (currencies == null) {
            throw new NullPointerException("Currencies is null");
        }

        for (String curr : currencies) {
            if (curr == null) {
                throw new NullPointerException("Currency in set is null");
            }

            if (curr.length() != 3) {
                throw new IllegalArgumentException("Wrong currency code: " + curr);
            }
        }

        this.currencies = Collections.unmodifiableSet(currencies);
    }

    private Set<String> getCurrencies() {
        return currencies;
    }

    /**
     * The checks run in order: null, then length, then membership. A supported currency with
     * nothing added yet returns a Sum of 0.
     */
    private Sum getSum(String currency) {
        if (currency == null) {
            throw new NullPointerException("Currency is null");
        }

        if (currency.length() != 3) {
            throw new IllegalArgumentException("Wrong currency code: " + currency);
        }

        if (!currencies.contains(currency)) {
            throw new IllegalArgumentException("Keeper is not support currency: " + currency);
        }

        int value = 0;
        Iterator<Denomination> iter = counts.keySet().iterator();
        while (iter.hasNext()) {
            Denomination den = iter.next();

            if (!den.getCurrency().equals(currency)) {
                continue;
            }

            // Unboxing cannot meet null here, because den was taken from this map's own key set.
            int cnt = counts.get(den);
            // Counts of 100 x 2 and 500 x 1 give a value of 700.
            value += den.getNominal() * cnt;
        }
        return new Sum(value, currency);
    }

    private void add(Denomination denomination) {
        if (denomination == null) {
            throw new NullPointerException("Denomination is null");
        }

        if (!currencies.contains(denomination.getCurrency())) {
            throw new IllegalArgumentException("Keeper is not support currency: " + denomination.getCurrency());
        }

        // The first addition stores 1 and each later one increments the stored count.
        Integer cnt = counts.get(denomination);
        if (cnt == null) {
            counts.put(denomination, 1);
        } else {
            counts.put(denomination, cnt + 1);
        }
    }

    private void add(Denomination denomination, int count) {
        if (denomination == null) {
            throw new NullPointerException("Denomination is null");
        }

        if (!currencies.contains(denomination.getCurrency())) {
            throw new IllegalArgumentException("Keeper is not support currency: " + denomination.getCurrency());
        }

        // On first sight count is stored as given; otherwise it is added to the existing count.
        Integer cnt = counts.get(denomination);
        if (cnt == null) {
            counts.put(denomination, count);
        } else {
            counts.put(denomination, cnt + count);
        }
    }
}
