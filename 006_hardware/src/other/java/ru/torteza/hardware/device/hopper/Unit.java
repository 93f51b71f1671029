/*
 * Holds one nominal value, set once by the constructor and only read afterwards.
 */
package ru.torteza.hardware.device.hopper;

public class Unit {

    private final int nominal;

    public Unit(int nominal) {
        this.nominal = nominal;
    }

    public int getNominal() {
        return nominal;
    }
}
