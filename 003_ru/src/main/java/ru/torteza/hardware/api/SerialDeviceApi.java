package ru.torteza.hardware.api;

import ru.torteza.io.serial.SerialParams;

/**
 * Device on a serial port, with the port settings it can work with.
 */
public interface SerialDeviceApi extends DeviceApi {

    SerialParams[] getAvailableParameters();
}
