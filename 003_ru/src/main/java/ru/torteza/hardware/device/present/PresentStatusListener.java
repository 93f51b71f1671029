/*
 * Callback receiving each PresentStatus that the dispenser's run loop reports.
 */
package ru.torteza.hardware.device.present;

public interface PresentStatusListener {
    void update(PresentStatus status);
}
