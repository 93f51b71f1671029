/*
 * Base for watchdog driver factories: a subclass builds a driver bound to a given serial port and
 * logger, or throws CreatingException.
 */
package ru.torteza.hdw.dev.watchdog;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public abstract class AbstractDeviceFactory implements DeviceFactory {

  public abstract WatchdogDriverAccess create(SerialPort port, Logger log) throws CreatingException;

}
