/*
 * Pairs a list of per-denomination payouts with a count named unvalidateCount; the list reference
 * is stored as passed, so getPayouts returns the caller's own list.
 */
package ru.torteza.hdw.proto.essp;

import java.util.List;

public class CashBoxPayout {
    private final List<Payout> payouts;
    private final int unvalidateCount;

    public CashBoxPayout(List<Payout> payouts, int unvalidateCount) {
        this.payouts = payouts;
        this.unvalidateCount = unvalidateCount;
    }

    public List<Payout> getPayouts() {
        return payouts;
    }

    public int getUnvalidateCount() {
        return unvalidateCount;
    }

    @Override
    public String toString() {
        return "CashBoxPayout{" + "payouts=" + payouts + ", unvalidateCount=" + unvalidateCount + '}';
    }
}
