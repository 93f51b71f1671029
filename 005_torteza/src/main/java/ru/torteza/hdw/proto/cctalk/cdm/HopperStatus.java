/*
 * Immutable value holding the four counters of a hopper status reply: event count, coins still to
 * pay out, coins paid and coins unpaid. HopperApi.requestHopperStatus fills it from reply bytes 0
 * to 3 in that order. Equality and hash both cover all four counters, so two instances compare
 * equal only when every counter matches.
 */
package ru.torteza.hdw.proto.cctalk.cdm;

/**
 * Result of request hopper status command
 */
public class HopperStatus {

    private final int eventCount;
    private final int payoutCoinsRemaining;
    private final int coinsPaid;
    private final int coinsUnpaid;

    public HopperStatus(int eventCount, int payoutCoinsRemaining, int coinsPaid, int coinsUnpaid) {
        this.eventCount = eventCount;
        this.payoutCoinsRemaining = payoutCoinsRemaining;
        this.coinsPaid = coinsPaid;
        this.coinsUnpaid = coinsUnpaid;
    }


    public int getCoinsPaid() {
        return coinsPaid;
    }

    public int getCoinsUnpaid() {
        return coinsUnpaid;
    }

    public int getEventCount() {
        return eventCount;
    }

    public int getPayoutCoinsRemaining() {
        return payoutCoinsRemaining;
    }


    @Override
    public String toString() {
        return "HopperStatus{" +
                "eventCount=" + eventCount +
                ", payoutCoinsRemaining=" + payoutCoinsRemaining +
                ", coinsPaid=" + coinsPaid +
                ", coinsUnpaid=" + coinsUnpaid +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a HopperStatus, which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final HopperStatus other = (HopperStatus) obj;
        if (this.eventCount != other.eventCount) {
            return false;
        }
        if (this.payoutCoinsRemaining != other.payoutCoinsRemaining) {
            return false;
        }
        if (this.coinsPaid != other.coinsPaid) {
            return false;
        }
        if (this.coinsUnpaid != other.coinsUnpaid) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Seed 5 is folded with a multiplier of 37 over the same four fields that equals checks,
        // so equal objects always hash alike; with all counters zero the result is 5*37^4 =
        // 9370805.
        int hash = 5;
        hash = 37 * hash + this.eventCount;
        hash = 37 * hash + this.payoutCoinsRemaining;
        hash = 37 * hash + this.coinsPaid;
        hash = 37 * hash + this.coinsUnpaid;
        return hash;
    }

}
