/*
 * Immutable holder of one int jam value, readable only through toString, which prints it as
 * HardwareStatus{jam=N}.
 */
package ru.torteza.hardware.bvr.ebds;

public final class HardwareStatus {
    private static int codeNone = 0;
    private static int codeFirst = 1;
    private static int codeSecond = 2;
    private static int codeThird = 3;

    private final int jam;

    public HardwareStatus(int jam) {
        this.jam = jam;
    }

    private int getJam() {
        return this.jam;
    }

    @Override
    public final String toString() {
        return "HardwareStatus{jam=" + this.jam + '}';
    }
}
