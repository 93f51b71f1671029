/*
 * Pairs a serial port with a device type in final fields; the constructor stores both as given,
 * without null checks.
 */
package ru.torteza.app.configuration;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.SerialPort;

public final class DeviceBinding {
    private final SerialPort serialPort;
    private final DeviceType deviceType;

    public DeviceBinding(SerialPort port, DeviceType type) {
        this.serialPort = port;
        this.deviceType = type;
    }

    public final SerialPort getSerialPort() {
        return this.serialPort;
    }

    public final DeviceType getDeviceType() {
        return this.deviceType;
    }
}
