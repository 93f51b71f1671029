/*
 * Holds three private static mode values: 0, 1 and 2.
 */
package ru.torteza.hardware.proto.cctalk.v2.hopper;

public final class HopperFlags {
    private static int MODE_NONE = 0;
    private static int MODE_FIRST = 1;
    private static int MODE_SECOND = 2;
}
