/*
 * Reports a payout that stopped short: the amount dispensed, the amount requested, and the country
 * code both apply to.
 */
package ru.torteza.hdw.proto.essp;

public class IncompleteSum {
    private final int dispenced;
    private final int requested;
    private final String country;

    /**
     * Constructor order is dispensed first, then requested; both are ints, so swapping them
     * compiles unnoticed.
     */
    public IncompleteSum(int dispenced, int requested, String country) {
        this.dispenced = dispenced;
        this.requested = requested;
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public int getDispenced() {
        return dispenced;
    }

    public int getRequested() {
        return requested;
    }

    @Override
    public String toString() {
        return "IncompleteSum{" + "dispenced=" + dispenced + ", requested=" + requested + ", country=" + country + '}';
    }
}
