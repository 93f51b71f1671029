package ru.torteza.hdw.dev.modem;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

/**
 * Фабрика, создающая устройство модема для заданного порта и опций
 */
public interface ModemDeviceFactory extends DeviceFactory {

    /**
     * Failure to build the device is reported through CreatingException.
     */
    ModemDevice create(SerialPort port, ModemOptions options, Logger logger) throws CreatingException;
}
