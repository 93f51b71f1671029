/*
 * Records two amounts, one dispensed and one requested, together with a country string, all fixed
 * at construction; the getters are private, so outside code sees the values only through toString.
 */
package ru.torteza.hardware.proto.essp;

public final class IncompleteSum {

    private final int dispensed;
    private final int requested;
    private final String country;

    /**
     *
     * @param dispensed Actually paid summ.
     * @param requested Summ that was requested for payment.
     * @param country Currence.
     */
    public IncompleteSum(int dispensed, int requested, String country) {
        this.dispensed = dispensed;
        this.requested = requested;
        this.country = country;
    }

    private String getCountry() {
        return this.country;
    }

    private int getDispensed() {
        return this.dispensed;
    }

    private int getRequested() {
        return this.requested;
    }

    @Override
    public final String toString() {
        return "IncompleteSum{" + "dispenced=" + dispensed + ", requested=" + requested + ", country=" + country + '}';
    }
}
