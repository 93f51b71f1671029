/*
 * Card reader base for devices without power control: getPowerControl always returns null. The
 * public constructor builds a reader with no serial port, so run and createDeviceInfo skip all
 * port handling.
 */
package ru.torteza.hdw.dev.crd.driver;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.crd.PowerControl;
import ru.torteza.io.serial.SerialPort;

/**
 * Инкапсулирует общую функциональность CRD, без поддержки PowerControl.
 */
public abstract class SimpleCardReader extends AbstractCardReader {
    private SimpleCardReader(DeviceId deviceId, SerialPort port, String baseDrvVersion, Logger log) {
        super(deviceId, port, baseDrvVersion, log);
    }

    public SimpleCardReader(DeviceId deviceId, String baseDrvVersion, Logger log) {
        super(deviceId, baseDrvVersion, log);
    }

    @Override
    public final PowerControl getPowerControl() {
        return null;
    }
}
