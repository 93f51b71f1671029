/*
 * Immutable snapshot of four hopper counters, filled by HopperApi.requestHopperStatus from the
 * first four reply bytes and compared by value across all four fields.
 */
package ru.torteza.hardware.proto.cctalk.v2.payout;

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
        return "HopperStatus{" + "eventCount=" + eventCount + ", payoutCoinsRemaining=" + payoutCoinsRemaining + ", coinsPaid=" + coinsPaid + ", coinsUnpaid=" + coinsUnpaid + '}';
    }

    @Override
    public boolean equals(Object obj) {
        // Equality needs the exact same class, so an instance of a subclass never equals a plain
        // HopperStatus. All four counters must also match.
        if (obj == null) {
            return false;
        }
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
        // Starts at 5 and multiplies by 37 before adding each field equals compares, so equal
        // objects get equal hashes. All zeros give 5 × 37^4 = 9370805.
        int hash = 5;
        hash = 37 * hash + this.eventCount;
        hash = 37 * hash + this.payoutCoinsRemaining;
        hash = 37 * hash + this.coinsPaid;
        hash = 37 * hash + this.coinsUnpaid;
        return hash;
    }
}
