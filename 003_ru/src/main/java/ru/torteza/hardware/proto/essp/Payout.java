/*
 * Pairs one Banknote with a count; it is the element type of the CashBoxPayout list, and its
 * toString labels the note "coin".
 */
package ru.torteza.hardware.proto.essp;

public final class Payout {

    private final Banknote banknote;
    private final int count;

    public Payout(final Banknote banknote, final int count) {
        this.banknote = banknote;
        this.count = count;
    }

    /**
     * @return the banknote
     */
    public final Banknote getBanknote() {
        return banknote;
    }

    /**
     * @return the count
     */
    public final int getCount() {
        return count;
    }

    @Override
    public final String toString() {
        return "Payout{" + "coin=" + banknote + ", count=" + count + '}';
    }
}
