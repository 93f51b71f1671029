/*
 * Records what a dispense operation paid out, as DenominationSet values keyed by BoxId, plus
 * whether the outcome is ambiguous. The single-box constructors build a fresh map with one entry,
 * while the map constructors store the given map. getTotals adds all boxes into a new set.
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
        // Ambiguity defaults to false.
        this(boxId, payout, false);
    }

    public OperationDispenseResult(BoxId boxId, DenominationSet denominationSet, boolean ambiguity) {
        // The single-box form rejects a null box or set with IllegalArgumentException, whereas the
        // map form throws NullPointerException for a null map.
        if (boxId == null) {
            throw new IllegalArgumentException("BoxId is null");
        }
        if (denominationSet == null) {
            throw new IllegalArgumentException("DenominationSet is null");
        }
        this.dispensed = new HashMap<>();
        this.dispensed.put(boxId, denominationSet);
        this.ambiguity = ambiguity;
    }

    public OperationDispenseResult(Map<BoxId, DenominationSet> result) {
        this(result, false);
    }

    public OperationDispenseResult(Map<BoxId, DenominationSet> dispensed, boolean ambiguity) {
        if (dispensed == null) {
            throw new NullPointerException("Result is null");
        }
        // The caller's map is stored without copying, so later changes to it show through
        // getDispensed and getTotals.
        this.dispensed = dispensed;
        this.ambiguity = ambiguity;
    }

    public Map<BoxId, DenominationSet> getDispensed() {
        return dispensed;
    }

    public DenominationSet getTotals() {
        // Builds a new set on each call and adds every box's set to it; with an empty map the
        // result is a freshly constructed set with nothing added.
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
        return "OperationDispenseResult{" +
                "dispensed=" + dispensed +
                ", ambiguity=" + ambiguity +
                '}';
    }
}
