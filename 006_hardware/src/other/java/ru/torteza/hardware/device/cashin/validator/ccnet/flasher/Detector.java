/*
 * Contract for one model probe; lower priority values run first.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

public interface Detector
{
    ModelInfo detect();

    int getPriority();
}
