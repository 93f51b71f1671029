/*
 * Carries one payout request: the amount to pay out, the amount input and a DispenseListener, all
 * fixed by the constructor since no setters exist. toString prints all three, using the listener's
 * own toString.
 */
package ru.torteza.hardware.device.hopper;

public class PayoutOperation {

    private final int sumPayout;
    private int sumInput;
    private final DispenseListener listener;

    public PayoutOperation(int sumPayout, int sumInput, DispenseListener listener) {
        this.sumPayout = sumPayout;
        this.sumInput = sumInput;
        this.listener = listener;
    }

    public DispenseListener getListener() {
        return listener;
    }

    public int getSumPayout() {
        return sumPayout;
    }

    public int getSumInput() {
        return sumInput;
    }

    @Override
    public String toString() {
        return "PayoutOperation{" +
                "sumPayout=" + sumPayout +
                ", sumInput=" + sumInput +
                ", listener=" + listener +
                '}';
    }
}
