/*
 * Finds the watchdog factory registered for the type through HardwareLookup and has it build the
 * driver; an unknown type raises CreatingException.
 */
package ru.torteza.hdw.dev.watchdog;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.BaseFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public final class WatchDogFactory extends BaseFactory {

    public static WatchDogDriver createDriver(String type, SerialPort port, Logger log) throws CreatingException {
        AbstractDeviceFactory adf = HardwareLookup.lookupWdt(type);
        if (adf == null) {
            throw new CreatingException("Type '" + type + "' is not found");
        }
        return adf.create(port, log);
    }
}
