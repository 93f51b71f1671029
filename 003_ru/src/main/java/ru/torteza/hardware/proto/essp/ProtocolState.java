/*
 * Holds three private static ints, initialised to 0, 0 and 16.
 */
package ru.torteza.hardware.proto.essp;

public final class ProtocolState {

    private static int sequenceNumber = 0;
    private static int retryCount = 0;
    private static int maxLength = 0x10; // 16
}
