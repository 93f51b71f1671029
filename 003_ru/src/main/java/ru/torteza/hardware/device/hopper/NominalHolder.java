/*
 * Holder for one integer nominal, fixed at construction.
 */
package ru.torteza.hardware.device.hopper;

public final class NominalHolder {
    private final int nominal;

    private NominalHolder(int nominal) {
        this.nominal = nominal;
    }

    private int getNominal() {
        return nominal;
    }
}
