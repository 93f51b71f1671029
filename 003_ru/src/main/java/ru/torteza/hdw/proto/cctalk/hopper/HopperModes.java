/*
 * Defines three private integer mode codes: off 0, on 1, test 2.
 */
package ru.torteza.hdw.proto.cctalk.hopper;

public final class HopperModes {
    private static int MODE_OFF = 0;
    private static int MODE_ON = 1;
    private static int MODE_TEST = 2;
}
