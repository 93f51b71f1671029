/*
 * Sorts denominations by ascending type, then by descending nominal within a type, so payout
 * strategies try larger coins first.
 */
package ru.torteza.hardware.device.hopper.payout;

import java.util.Comparator;

final class DenominationOrder implements Comparator {
    private static int compareDenominations(Denomination2 a, Denomination2 b) {
        if (a.getType() != b.getType()) {
            return a.getType() - b.getType();
        } else {
            // Comparing (1,10) with (1,5) gives 5-10 = -5, so 10 sorts first.
            return b.getNominal() - a.getNominal();
        }
    }

    @Override
    public final int compare(Object o1, Object o2) {
        return compareDenominations((Denomination2) o1, (Denomination2) o2);
    }
}
