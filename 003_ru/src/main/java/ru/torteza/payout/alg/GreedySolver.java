/*
 * Builds a payout by walking denominations in the order set by DenominationComparator and taking
 * from each as many notes as fit the remaining sum, the notes on hand and the note limit. A null
 * or empty map, zero total stock or a non-positive sum gives an empty set.
 */
package ru.torteza.payout.alg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.set.DenominationSet;

/**
 * Algorithm based on greedy solution.
 */
public final class GreedySolver extends BasePayoutAlgorithm {

    @Override
    public final DenominationSet doCalculate(final Map<Denomination, Integer> presence,
            final Restriction restriction, final int sum, final int mode) {
        if (presence == null || presence.isEmpty() || sum <= 0) {
            return new DenominationSet();
        }
        int totalCount = 0;
        for (Integer cnt : presence.values()) {
            if (cnt != null) {
                totalCount += cnt;
            }
        }
        if (totalCount == 0) {
            return new DenominationSet();
        }
        final List<Denomination> sorted = new ArrayList<>(presence.keySet());
        Collections.sort(sorted, new DenominationComparator());
        // With no restriction the cap equals the total stock, so only the sum and per-denomination
        // counts limit each take.
        final int maxCount = restriction == null ? totalCount : restriction.getMaxCount();
        int currentCount = 0;
        final DenominationSet result = new DenominationSet();
        int pSum = sum;
        for (Denomination den : sorted) {
            final Integer cnt = presence.get(den);
            // Example: remaining 370, nominal 100, 2 on hand gives min(3, 2) = 2 notes, leaving
            // 170.
            int take = Math.min(pSum / den.getNominal(), cnt);
            take = Math.min(take, maxCount - currentCount);
            if (take > 0) {
                currentCount += take;
                result.add(den, take);
                pSum -= take * den.getNominal();
                if (pSum == 0) {
                    break;
                }
            }
            // Once the cap is reached no later denomination can add notes, so the walk stops.
            if (currentCount == maxCount) {
                break;
            }
        }
        return result;
    }
}
