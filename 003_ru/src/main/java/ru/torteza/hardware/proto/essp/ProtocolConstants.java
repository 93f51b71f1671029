/*
 * Holds three private integer mode values, readable only inside this class.
 */
package ru.torteza.hardware.proto.essp;

public final class ProtocolConstants {
    private static final int MODE_NONE = 0;
    private static final int MODE_THREE = 3;
    private static final int MODE_SIX = 6;
}
