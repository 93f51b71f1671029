/*
 * Presenter control bit flags: BASE sets no bit, and OUT_DIRECTION_INSIDE is tested by masking.
 */
package ru.torteza.hardware.device.print.kkm.atol;

public class PresenterParams {

    /* Параметры управления презентером */
    public static final int BASE = 0;
    public static final int OUT_DIRECTION_INSIDE = 1;
}
