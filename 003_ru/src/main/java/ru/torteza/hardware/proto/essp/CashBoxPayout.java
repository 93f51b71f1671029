/*
 * Pairs a list of Payout entries with a separate int count; the list reference is stored and
 * returned as passed, so later changes to it show through the getter.
 */
package ru.torteza.hardware.proto.essp;

import java.util.List;

public final class CashBoxPayout {

    private final List<Payout> payouts;
    private final int unvalidateCount;

    public CashBoxPayout(final List<Payout> payouts, final int unvalidateCount) {
        this.payouts = payouts;
        this.unvalidateCount = unvalidateCount;
    }

    /**
     * @return the payouts
     */
    public final List<Payout> getPayouts() {
        return payouts;
    }

    /**
     * @return the unvalidateCount
     */
    public final int getUnvalidateCount() {
        return unvalidateCount;
    }

    @Override
    public final String toString() {
        return "CashBoxPayout{" + "payouts=" + payouts + ", unvalidateCount=" + unvalidateCount + '}';
    }
}
