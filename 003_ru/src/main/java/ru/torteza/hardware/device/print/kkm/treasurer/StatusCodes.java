/*
 * Holds two private status values, 0 for off and 1 for on.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

public final class StatusCodes {

    private static int STATUS_OFF = 0;
    private static int STATUS_ON = 1;

    private StatusCodes(){
    }
}
