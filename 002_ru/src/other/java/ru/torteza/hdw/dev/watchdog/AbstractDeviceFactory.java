/*
 * Factory contract, resolved by type lookup, that builds a watchdog driver for a serial port and a
 * logger.
 */
package ru.torteza.hdw.dev.watchdog;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public abstract class AbstractDeviceFactory implements DeviceFactory {
    public abstract WatchDogDriver create(SerialPort port, Logger log) throws CreatingException;
}
