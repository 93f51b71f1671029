/*
 * Two integer constants for presenter parameters, BASE = 0 and OUT_DIRECTION_INSIDE = 1.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

public class PresenterParams {
    public final static int BASE = 0;
    public final static int OUT_DIRECTION_INSIDE = 1;
}
