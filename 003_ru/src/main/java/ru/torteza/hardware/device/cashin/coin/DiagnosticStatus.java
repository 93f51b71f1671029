/*
 * Holds a status and sub-status pair read from the device's extended status reply, and prints both
 * as hex bytes for logs.
 */
package ru.torteza.hardware.device.cashin.coin;

import ru.torteza.io.util.ByteUtils;

public final class DiagnosticStatus {
    private static int statusOk = 0x01;
    private static int statusCode2 = 0x02;
    private static int statusCode3 = 0x03;
    private static int statusCode4 = 0x04;
    private static int statusCode5 = 0x05;
    private static int statusCode6 = 0x06;
    private static int statusCode16 = 0x10;
    private static int statusCode17 = 0x11;
    private static int statusCode18 = 0x12;
    private static int statusCode19 = 0x13;
    private static int statusCode20 = 0x14;
    private static int statusCode21 = 0x15;

    private static int altStatusCode2 = 0x02;

    private final int status;
    private final int subStatus;

    /**
     * Values are stored as given, so CurrenzaC2Driver's signed bytes of 0x80 and above arrive as
     * negative ints.
     */
    public DiagnosticStatus(int status, int subStatus) {
        this.status = status;
        this.subStatus = subStatus;
    }

    public final int getStatus() {
        return status;
    }

    public final int getSubStatus() {
        return subStatus;
    }

    @Override
    public final String toString() {
        return "DiagnosticStatus{" +
                "status=" + ByteUtils.intToHexByte(status) +
                ", subStatus=" + ByteUtils.intToHexByte(subStatus) +
                '}';
    }
}
