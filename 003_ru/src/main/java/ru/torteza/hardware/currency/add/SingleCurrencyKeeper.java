/*
 * Serializable store of denomination counts for one currency, fixed when the keeper is built. Both
 * add overloads go through add(denomination, count), which enforces the currency match and a
 * positive count, so every stored count stays positive. getSum totals nominal times count, and
 * getDenominations exposes a read-only view of the same map.
 */
package ru.torteza.hardware.currency.add;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.Sum;

public class SingleCurrencyKeeper implements Serializable{
    private static final long serialVersionUID = 1L;

    private final String currency;

    private final Map<Denomination, Integer> map = new HashMap<Denomination, Integer>();

    /**
     * A null code and a code of the wrong length both throw NullPointerException; for example "
     * usd " is accepted and stored as "usd".
     */
    public SingleCurrencyKeeper(String currency) {
        if (currency == null) {
            throw new NullPointerException("Curreny is null");
        }

        // The length is checked on the trimmed code, and the trimmed code is stored.
        if (currency.trim().length() != 3) {
            throw new NullPointerException("Wrong currency code: " + currency);
        }
        this.currency = currency.trim();
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * An empty keeper returns a Sum of 0 in its currency.
     */
    public Sum getSum() {
        int value = 0;
        Iterator<Denomination> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            Denomination den = iter.next();
            int cnt = map.get(den);
            value += den.getNominal() * cnt;
        }
        return new Sum(value, currency);
    }

    public void add(Denomination denomination) {
        add(denomination, 1);
    }

    public void add(Denomination denomination, int count) {
        if (denomination == null) {
            throw new NullPointerException("Denomination is null");
        }

        // The comparison is against the trimmed code stored by the constructor.
        if (!currency.equals(denomination.getCurrency())) {
            throw new IllegalArgumentException("Wrong denomination currency");
        }

        if (count <= 0) {
            throw new IllegalArgumentException("Count must be positive. Value is " + count);
        }

        Integer cnt = map.get(denomination);
        if (cnt == null) {
            map.put(denomination, count);
        } else {
            map.put(denomination, cnt + count);
        }
    }

    /**
     * The view is backed by the live map, so counts added later appear in a view that was taken
     * earlier.
     */
    public Map<Denomination, Integer> getDenominations() {
        return Collections.unmodifiableMap(map);
    }
}
