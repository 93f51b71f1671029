/*
 * Immutable value for a hopper status reply: event count, coins left to pay, coins paid and coins
 * unpaid. HopperCommands.getStatus fills it from four unsigned reply bytes, so there each field is
 * 0..255. Equality and hashing use all four fields, so two status reads compare equal only when
 * every count matches.
 */
package ru.torteza.hardware.proto.cctalk.v2.hopper;

public final class HopperStatus {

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

    /**
     * How many coins paid out
     */
    public final int getCoinsPaid() {
        return coinsPaid;
    }

    /**
     * How many coins remaining unpaid
     */
    private int getCoinsUnpaid() {
        return coinsUnpaid;
    }

    private int getEventCount() {
        return eventCount;
    }

    public final int getPayoutCoinsRemaining() {
        return payoutCoinsRemaining;
    }
    
    @Override
    public final String toString() {
        return "HopperStatus{" + "eventCount=" + eventCount + ", payoutCoinsRemaining=" + payoutCoinsRemaining + ", coinsPaid=" + coinsPaid + ", coinsUnpaid=" + coinsUnpaid + '}';
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact same class; a null argument was already rejected above.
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
    public final int hashCode() {
        // Each field is folded in with a factor of 37, in declaration order. With all four fields
        // zero the result is 5 * 37^4 = 9370805.
        int hash = 5;
        hash = 37 * hash + this.eventCount;
        hash = 37 * hash + this.payoutCoinsRemaining;
        hash = 37 * hash + this.coinsPaid;
        hash = 37 * hash + this.coinsUnpaid;
        return hash;
    }


}
