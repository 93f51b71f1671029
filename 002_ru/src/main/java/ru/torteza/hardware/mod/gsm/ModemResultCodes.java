/*
 * Integer constants for modem result codes, numbered in the same order as the first five
 * Modem.ResultCode values.
 */
package ru.torteza.hardware.mod.gsm;

final class ModemResultCodes {

    public static final int OK = 0;
    public static final int ERROR = 1;
    public static final int NO_CARRIER = 2;
    public static final int BUSY = 3;
    public static final int NO_DIALTONE = 4;

}
