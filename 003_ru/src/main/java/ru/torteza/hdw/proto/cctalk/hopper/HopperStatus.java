/*
 * Immutable value holding the four counts that HopperCommands.readStatus takes from the first four
 * reply bytes. Field-by-field equality lets two readings be compared for change.
 */
package ru.torteza.hdw.proto.cctalk.hopper;

public final class HopperStatus {
    private final int eventCount;
    private final int payoutCoinsRemaining;
    private final int coinsPaid;
    private final int coinsUnpaid;

    /**
     * Parameter order matches the reply byte order, and the values are stored without checks.
     */
    public HopperStatus(int eventCount, int payoutCoinsRemaining, int coinsPaid, int coinsUnpaid) {
        this.eventCount = eventCount;
        this.payoutCoinsRemaining = payoutCoinsRemaining;
        this.coinsPaid = coinsPaid;
        this.coinsUnpaid = coinsUnpaid;
    }

    private int getCoinsPaid(){
        return coinsPaid;
    }

    private int getCoinsUnpaid(){
        return coinsUnpaid;
    }

    private int getEventCount() {
        return eventCount;
    }

    private int getPayoutCoinsRemaining() {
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
        // An exact class match is required; because the class is final, this only rejects objects
        // of other types.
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
        // Example: counts 1, 2, 3, 4 give 37*5+1 = 186, then 6884, then 254711, then 9424311.
        int hash = 5;
        hash = 37 * hash + this.eventCount;
        hash = 37 * hash + this.payoutCoinsRemaining;
        hash = 37 * hash + this.coinsPaid;
        hash = 37 * hash + this.coinsUnpaid;
        return hash;

    }
}
