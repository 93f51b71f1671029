/*
 * Serializable holder of a map from denomination to count that answers count lookups. Depending on
 * the constructor, the map is either created here or is the caller's own.
 */
package ru.torteza.hardware.currency.set;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.hardware.currency.Denomination;

public class Keeper implements Serializable{
    private Map<Denomination, Integer> map;

    public Keeper() {
        this.map = new HashMap<Denomination, Integer>();
    }

    public Keeper(Denomination denomination) {
        this(denomination, 1);
    }

    /**
     * Neither the denomination nor the count is checked; both are stored as given.
     */
    public Keeper(Denomination denomination, int count) {
        map = new HashMap<Denomination, Integer>();
        map.put(denomination, count);
    }

    /**
     * Keeps the caller's map itself, not a copy, so later changes the caller makes show through
     * here.
     */
    public Keeper(Map<Denomination, Integer> map) {
        if (map == null) {
            throw new IllegalArgumentException("Map is null");
        }

        this.map = map;
    }

    /**
     * Returns 0 for a denomination that has no entry.
     */
    public int getCount(Denomination denomination) {
        Integer count = map.get(denomination);
        if (count != null) {
            return count;
        }

        return 0;
    }
}
