/*
 * Shared entry point for payout algorithms: both compute overloads check their input before a
 * subclass's doCalculate runs, and the three-argument form passes mode 0.
 */
package ru.torteza.payout.alg;

import java.util.Map;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.set.DenominationSet;

/**
 * Common logic of {@link PayoutStrategy#compute(java.util.Map, Restriction, int,  int)}.
 */
public abstract class BasePayoutAlgorithm implements PayoutStrategy {

    @Override
    public final DenominationSet compute(Map<Denomination, Integer> presence, Restriction maxCellSize, int sum) {
        return compute(presence, maxCellSize, sum, 0);
    }

    @Override
    public final DenominationSet compute(Map<Denomination, Integer> presence, Restriction maxCellSize, int sum, int mode) {
        // A null presence map throws, a sum of zero or less throws, and an empty map returns an
        // empty set without calling doCalculate.
        if (presence == null) throw new NullPointerException("Presence is null");
        if (sum <= 0) throw new IllegalArgumentException("Sum must be positive");
        if (presence.isEmpty()) return new DenominationSet();

        return doCalculate(presence, maxCellSize, sum, mode);
    }

    protected abstract DenominationSet doCalculate(Map<Denomination, Integer> presence, Restriction maxCellSize, int sum, int mode);
}
