/*
 * Resolves a watchdog driver by type name: HardwareLookup supplies the registered factory, which
 * then builds the driver on the given port.
 */
package ru.torteza.hdw.dev.watchdog;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.DeviceParams;
import ru.torteza.io.serial.SerialPort;

public final class WatchdogFactory extends DeviceParams {

  private WatchdogFactory() {
  }

  private static WatchdogDriverAccess createDriver(String type, SerialPort port, Logger log) throws CreatingException {
    AbstractDeviceFactory factory = HardwareLookup.lookupWdt(type);
    // An unknown type comes back as null and is reported as CreatingException naming the type.
    if (factory == null) {
      throw new CreatingException("Type '" + type + "' is not found");
    }

    return factory.create(port, log);
  }
}
