package ru.torteza.hdw.dev.cashdisp.impl.v2;

import ru.torteza.hardware.currency.Denomination;

/**
 * What one box is planned to give in a payout: a count of one denomination.
 */
class Dispense {

    private final int count;
    private final Denomination denomination;

    public Dispense(int count, Denomination denomination) {
        this.count = count;
        this.denomination = denomination;
    }

    public int getCount() {
        return count;
    }

    public Denomination getDenomination() {
        return denomination;
    }

    @Override
    public String toString() {
        return "Dispense{count=" + count + ", denomination=" + denomination + '}';
    }
}
