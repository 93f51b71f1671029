/*
 * Abstract card reader driver for readers without a motor; it forwards both constructors to
 * BaseCardReaderDriver and reports the motor API as absent.
 */
package ru.torteza.hdw.dev.crd.impl;

import org.apache.log4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.crd.MotorApi;
import ru.torteza.io.serial.SerialPort;

public abstract class ManualInsertionDriver extends BaseCardReaderDriver {

    public ManualInsertionDriver(DeviceId deviceId, SerialPort port, String baseDrvVersion, Logger log) {
        super(deviceId, port, baseDrvVersion,log);
    }

    public ManualInsertionDriver(DeviceId deviceId, String baseDrvVersion, Logger log) {
        super(deviceId, baseDrvVersion,log);
    }

    /**
     * Returns null, so callers must check before using a motor API.
     */
    @Override
    public MotorApi getMotorApi() {
        return null;
    }
}
