/*
 * Holds the cost value that PresentDispenser.getCost returns; it is fixed at construction and is 0
 * with the no-argument constructor.
 */
package ru.torteza.hardware.device.present;

public final class PresentDispenserOptions {
    private int cost;

    public PresentDispenserOptions() {
    }

    public PresentDispenserOptions(int cost) {
        this.cost = cost;
    }

    public final int getCost() {
        return cost;
    }

    private void setCost(int cost) {
        this.cost = cost;
    }
}
