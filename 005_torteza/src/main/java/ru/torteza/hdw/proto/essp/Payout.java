/*
 * Pairs one Banknote denomination with how many of it a payout involves, as listed inside
 * CashBoxPayout; neither field is checked.
 */
package ru.torteza.hdw.proto.essp;

public class Payout {
    private final Banknote bn;
    private final int count;

    public Payout(Banknote bn, int count) {
        this.bn = bn;
        this.count = count;
    }

    public Banknote getBanknote() {
        return bn;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "Payout{" + "banknote=" + bn + ", count=" + count + '}';
    }
}
