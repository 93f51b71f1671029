/*
 * Carries one payout request for Hopper.payout: the sum to pay, the sum input and the listener to
 * notify.
 */
package ru.torteza.hardware.device.hopper;

public final class PayoutOperation {
    private final int sumPayout;
    private int sumInput;
    private final HopperListener listener;

    /**
     * Values are stored as given with no range or null check.
     */
    public PayoutOperation(int sumPayout, int sumInput, HopperListener listener) {
        this.sumPayout = sumPayout;
        this.sumInput = sumInput;
        this.listener = listener;
    }

    public final HopperListener getListener() {
        return listener;
    }

    public final int getSumPayout() {
        return sumPayout;
    }

    public final int getSumInput() {
        return sumInput;
    }

    @Override
    public final String toString() {
        // The listener is printed through its own toString, so a plain HopperAdapter shows the
        // default Object form.
        return "PayoutOperation{"
                + "sumPayout=" + sumPayout
                + ", sumInput=" + sumInput
                + ", listener=" + listener
                + '}';
    }
}
