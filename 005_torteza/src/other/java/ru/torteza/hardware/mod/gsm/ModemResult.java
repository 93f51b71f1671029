/*
 * Integer codes for the modem's final result lines, from OK as 0 to NO_DIALTONE as 4.
 */
package ru.torteza.hardware.mod.gsm;

public class ModemResult {
    public static final int OK=0;
    public static final int ERROR=1;
    public static final int NO_CARRIER=2;
    public static final int BUSY=3;
    public static final int NO_DIALTONE=4;
}
