/*
 * Result of a dispense: the denomination set paid out from each box, plus an ambiguity flag that
 * the creator sets and this class only carries. getTotals merges the per-box sets into a new
 * DenominationSet.
 */
package ru.torteza.hdw.dev.cashdisp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.storage.cash.BoxId;

public class OperationDispenseResult implements Serializable {

    private final Map<BoxId, DenominationSet> dispensed;
    private final boolean ambiguity;

    public OperationDispenseResult(BoxId boxId, DenominationSet payout) {
        this(boxId, payout, false);
    }

    public OperationDispenseResult(BoxId boxId, DenominationSet denominationSet, boolean ambiguity) {
        if (boxId == null) {
            throw new IllegalArgumentException("BoxId is null");
        }
        if (denominationSet == null) {
            throw new IllegalArgumentException("DenominationSet is null");
        }
        // The single-box form builds its own HashMap, so that map belongs to this result alone.
        // The map constructor instead keeps the caller's map as given.
        dispensed = new HashMap<BoxId, DenominationSet>();
        dispensed.put(boxId, denominationSet);
        this.ambiguity = ambiguity;
    }

    public OperationDispenseResult(Map<BoxId, DenominationSet> result) {
        this(result, false);
    }

    public OperationDispenseResult(Map<BoxId, DenominationSet> dispensed, boolean ambiguity) {
        if (dispensed == null) {
            // A null map throws NullPointerException here, whereas the single-box constructor
            // throws IllegalArgumentException for null arguments.
            throw new NullPointerException("Result is null");
        }
        this.dispensed = dispensed;
        this.ambiguity = ambiguity;
    }

    public Map<BoxId, DenominationSet> getDispensed() {
        return dispensed;
    }

    public DenominationSet getTotals() {
        // Each call builds a fresh set, so the caller may change it freely. An empty map gives an
        // empty set.
        DenominationSet totals = new DenominationSet();
        for (DenominationSet ds : dispensed.values()) {
            totals.add(ds);
        }
        return totals;
    }

    public boolean isAmbiguity() {
        return ambiguity;
    }

    @Override
    public String toString() {
        return "OperationDispenseResult{" + "dispensed=" + dispensed + ", ambiguity=" + ambiguity + '}';
    }

}
