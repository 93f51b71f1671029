/*
 * Serial device that can also be reset and report its firmware; both calls may throw IOException.
 */
package ru.torteza.hardware.device.cashin.validator;

import java.io.IOException;

import ru.torteza.hardware.api.SerialDevice;

public interface ValidatorDevice extends SerialDevice {

    void resetDevice() throws IOException;
    
    FirmwareInfo readFirmware() throws IOException;
}
