/*
 * Wraps a map from denomination to its count; a null map becomes an empty map, and any other map
 * is kept and returned as given, so later changes to it show through.
 */
package ru.ralriro.model.hardware;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import ru.ralriro.currency.Denomination;

/**
 * The cash a device holds: the count of each denomination.
 */
public class CashInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<Denomination, Integer> counts;

    public CashInfo(Map<Denomination, Integer> counts) {
        this.counts = counts == null ? Collections.emptyMap() : counts;
    }

    public Map<Denomination, Integer> getCounts() {
        return counts;
    }

    @Override
    public String toString() {
        return "CashInfo" + counts;
    }
}
