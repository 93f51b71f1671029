package ru.torteza.hdw.dev.cashdisp.driver.boxes;

/**
 * Dispenser driver as the box classes see it: whether the device works, and whether its boxes do.
 */
public interface PayoutDispenserDriver {

    boolean isOk();

    boolean isBoxOk();
}
