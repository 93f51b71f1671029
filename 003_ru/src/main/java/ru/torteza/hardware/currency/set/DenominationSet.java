/*
 * A mutable multiset of denominations in any mix of currencies, held in one map from denomination
 * to count. Every public method except toString synchronizes on the instance. Single-denomination
 * add and remove require positive counts, and remove deletes a key once its count reaches zero.
 * The query methods filter the map by currency or scan all of it, returning new sorted maps,
 * subsets, Sums or ratios. empty hands the current map to the caller and starts a fresh one.
 */
package ru.torteza.hardware.currency.set;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import ru.torteza.hardware.currency.CurrencyCodeChecker;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.DenominationComparator;
import ru.torteza.hardware.currency.Sum;

public class DenominationSet implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The field is not final because empty replaces it with a new map.
     */
    private Map<Denomination, Integer> map = new HashMap<Denomination, Integer>();

    public DenominationSet() {
    }

    public DenominationSet(Denomination den) {
        add(den);
    }

    public DenominationSet(Denomination den, int count) {
        add(den, count);
    }

    /**
     * A null map gives an empty set. Each entry passes through add, so a null key or a
     * non-positive count throws partway through, after the earlier entries have already been
     * added.
     */
    public DenominationSet(Map<Denomination, Integer> counts) {
        if (counts != null) {
            Iterator<Map.Entry<Denomination, Integer>> iter = counts.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Denomination, Integer> entry = iter.next();
                add(entry.getKey(), entry.getValue());
            }
        }
    }

    public final synchronized void add(Denomination denomination) {
        add(denomination, 1);
    }

    /**
     * Adding 3 and then 2 of the same denomination stores 5.
     */
    public final synchronized void add(Denomination denomination, int count) {
        if (denomination == null) {
            throw new NullPointerException("Denomination is null");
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
     * Throws if the denomination is absent or held in too small a number. Removing exactly the
     * held count deletes the key instead of storing 0, so isEmpty and getCurrencies never see zero
     * entries.
     */
    public final synchronized void remove(Denomination denomination, int count) {
        if (denomination == null) {
            throw new NullPointerException("Denomination is null");
        }

        if (count <= 0) {
            throw new IllegalArgumentException("Count must be positive. Value is " + count);
        }

        Integer cnt = map.get(denomination);
        if (cnt == null || cnt < count) {
            throw new IllegalArgumentException("Insufficient amount");
        }


        if (cnt == count) {
            map.remove(denomination);
        } else {
            map.put(denomination, cnt - count);
        }
    }

    /**
     * Sums the other set's counts into this one, denomination by denomination.
     */
    public final synchronized void add(DenominationSet ds) {
        add(ds.map);
    }

    /**
     * Unlike add(denomination, count), entries are merged without null or positivity checks; each
     * value is added to any existing count.
     */
    public final synchronized void add(Map<Denomination, Integer> set) {
        for (Map.Entry<Denomination, Integer> entry : set.entrySet()) {
            Integer cnt = map.get(entry.getKey());
            map.put(entry.getKey(), entry.getValue() + (cnt == null ? 0 : cnt));
        }
    }

    /**
     * The TreeSet removes duplicates and sorts codes in natural order, so USD, EUR, USD become
     * [EUR, USD].
     */
    public synchronized String[] getCurrencies() {
        SortedSet<String> currs = new TreeSet<String>();
        for (Denomination d : map.keySet()) {
            currs.add(d.getCurrency());
        }

        return currs.toArray(new String[currs.size()]);
    }

    /**
     * A validated currency with no denominations returns a Sum of 0.
     */
    public synchronized Sum getTotal(String currency) {
        CurrencyCodeChecker.validateCurrencyCode(currency);

        int sum = 0;
        for (Map.Entry<Denomination, Integer> entry : map.entrySet()) {
            if (currency.equals(entry.getKey().getCurrency())) {
                sum += entry.getKey().getNominal() * entry.getValue();
            }
        }

        return new Sum(sum, currency);
    }

    /**
     * Returns 0 for a denomination that is absent or null.
     */
    public synchronized int getCount(Denomination denomination) {
        Integer res = map.get(denomination);
        if (res != null) {
            return res;
        }
        return 0;
    }

    /**
     * Returns an independent set; it is built through the Map constructor, so its counts are
     * checked again.
     */
    public synchronized DenominationSet getSubSet(String currency) {
        CurrencyCodeChecker.validateCurrencyCode(currency);

        Map<Denomination, Integer> res = new HashMap<Denomination, Integer>();
        for (Map.Entry<Denomination, Integer> entry : map.entrySet()) {
            if (currency.equals(entry.getKey().getCurrency())) {
                res.put(entry.getKey(), entry.getValue());
            }
        }
        return new DenominationSet(res);
    }

    /**
     * Each count is capped, so 7 with a maxCount of 5 becomes 5. If maxCount is 0 or less and any
     * denomination matches, the capped count fails add's positive check and
     * IllegalArgumentException is thrown.
     */
    public synchronized DenominationSet getSubSet(String currency, int maxCount) {
        CurrencyCodeChecker.validateCurrencyCode(currency);

        Map<Denomination, Integer> res = new HashMap<Denomination, Integer>();
        for (Map.Entry<Denomination, Integer> entry : map.entrySet()) {
            if (currency.equals(entry.getKey().getCurrency())) {
                res.put(entry.getKey(), Math.min(entry.getValue(), maxCount));
            }
        }
        return new DenominationSet(res);
    }

    /**
     * Returns null if nothing matches. On equal nominals the first one met in HashMap order is
     * kept.
     */
    public synchronized Denomination getMinDenomination(String currency) {
        CurrencyCodeChecker.validateCurrencyCode(currency);
        Denomination res = null;
        for (Denomination den : map.keySet()) {
            if (currency.equals(den.getCurrency())) {
                if (res == null || res.getNominal() > den.getNominal()) {
                    res = den;
                }
            }
        }
        return res;
    }

    /**
     * Unlike getMinDenomination this does not validate the code; a null currency throws
     * NullPointerException at equals.
     */
    public synchronized Denomination getMaxDenomination(String currency) {
        Denomination res = null;
        for (Denomination den : map.keySet()) {
            if (currency.equals(den.getCurrency())) {
                if (res == null || res.getNominal() < den.getNominal()) {
                    res = den;
                }
            }
        }
        return res;
    }

    /**
     * The TreeMap groups by code, so the list comes out in code order; USD 10 x 2 plus USD 5 x 1
     * becomes a single Sum of 25.
     */
    public synchronized List<Sum> getTotals() {
        Map<String, Integer> res = new TreeMap<String, Integer>();
        for (Map.Entry<Denomination, Integer> entry : map.entrySet()) {
            Denomination d = entry.getKey();
            Integer sum = res.get(d.getCurrency());
            res.put(d.getCurrency(), d.getNominal() * entry.getValue() + (sum != null ? sum : 0));
        }

        List<Sum> totals = new LinkedList<Sum>();
        for (Map.Entry<String, Integer> total : res.entrySet()) {
            totals.add(new Sum(total.getValue(), total.getKey()));
        }

        return totals;
    }

    /**
     * Returns a sorted copy ordered by DenominationComparator, so changes to it do not reach this
     * set.
     */
    public synchronized Map<Denomination, Integer> getCounts() {
        SortedMap<Denomination, Integer> res = new TreeMap<Denomination, Integer>(new DenominationComparator());
        res.putAll(map);
        return res;
    }

    public synchronized Map<Denomination, Integer> getCounts(String currency) {
        CurrencyCodeChecker.validateCurrencyCode(currency);

        SortedMap<Denomination, Integer> res = new TreeMap<Denomination, Integer>(new DenominationComparator());
        for (Map.Entry<Denomination, Integer> entry : map.entrySet()) {
            if (currency.equals(entry.getKey().getCurrency())) {
                res.put(entry.getKey(), entry.getValue());
            }
        }
        return res;
    }

    /**
     * Returns the live map itself and installs a new one, so the caller owns the old counts and
     * this set is left empty.
     */
    public synchronized Map<Denomination, Integer> empty() {
        Map<Denomination, Integer> res = map;
        map = new HashMap<Denomination, Integer>();
        return res;
    }

    public synchronized boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Counts pieces across all currencies, ignoring nominals.
     */
    public synchronized int getTotalCount() {
        int total = 0;
        for (Integer counts : map.values()) {
            total += counts;
        }
        return total;
    }

    /**
     * True when this set holds at least as many of each denomination as ds; an empty ds gives
     * true.
     */
    public final synchronized boolean enough(DenominationSet ds) {
        for (Map.Entry<Denomination, Integer> entry : ds.map.entrySet()) {
            Integer cnt = map.get(entry.getKey());
            if (cnt == null || cnt < entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The share is taken among all pieces of every currency, so 2 of 8 gives 0.25. getTotalCount
     * re-enters the lock this thread already holds.
     */
    public synchronized double getRatio(Denomination denomination) {
        if (map.isEmpty()) {
            return 0.0d;
        }

        Integer cnt = map.get(denomination);
        if (cnt == null || cnt == 0) {
            return 0;
        }

        return (double) cnt / getTotalCount();
    }

    /**
     * The total > 0 guard avoids dividing by zero; an empty set yields an empty map, and otherwise
     * the ratios add up to about 1.
     */
    public synchronized Map<Denomination, Double> getRatios() {

        int total = getTotalCount();
        SortedMap<Denomination, Double> res = new TreeMap<Denomination, Double>(new DenominationComparator());
        if (total > 0) {
            for (Map.Entry<Denomination, Integer> entry : map.entrySet()) {
                res.put(entry.getKey(), (double) entry.getValue() / total);
            }
        }
        return res;
    }

    @Override
    public String toString() {
        return "DenominationSet{" +
                "map=" + map +
                '}';
    }

}
