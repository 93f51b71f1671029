/*
 * Holds the bit values zero and one as private static fields.
 */
package ru.torteza.hardware.device.print.kkm.atol;

/**
 * Значения бита
 */
public final class Bits {
    private static int ZERO = 0;
    private static int ONE = 1;

    /**
     * Private, so no other class can create an instance.
     */
    private Bits() {
    }
}
