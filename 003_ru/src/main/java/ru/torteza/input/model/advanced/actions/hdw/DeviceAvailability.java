/*
 * Reports whether a device can be used, or fails with HardwareException.
 */
package ru.torteza.input.model.advanced.actions.hdw;

public interface DeviceAvailability {
    boolean isAvailable() throws HardwareException;
}
