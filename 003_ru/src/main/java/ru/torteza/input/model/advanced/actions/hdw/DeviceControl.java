/*
 * Resets a device and reads its status text, failing with HardwareException.
 */
package ru.torteza.input.model.advanced.actions.hdw;

public interface DeviceControl {
    void reset() throws HardwareException;
    String readStatus() throws HardwareException;
}
