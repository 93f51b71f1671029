/*
 * Static entry points that look up a dispenser factory by device class and driver type, then
 * delegate to its matching create. The bill methods use class bdm and the coin methods use class
 * cdm. Each comes in two forms: with a counter directory or with a serializator. A failed lookup
 * throws CreatingException before any driver is built.
 */
package ru.torteza.hdw.dev.cashdisp;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public final class Factory {

    public static CashDispenserDriver createBill(String type, SerialPort port, String counterDir, Logger log) throws CreatingException {
        return get("bdm", type).create(port, counterDir, log);
    }

    public static CashDispenserDriver createBill(String type, SerialPort port, Serializator szt, Logger log) throws CreatingException {
        return get("bdm", type).create(port, szt, log);
    }

    public static CashDispenserDriver createCoin(String type, SerialPort port, String counterDir, Logger log) throws CreatingException {
        return get("cdm", type).create(port, counterDir, log);
    }

    public static CashDispenserDriver createCoin(String type, SerialPort port, Serializator szt, Logger log) throws CreatingException {
        return get("cdm", type).create(port, szt, log);
    }


    /**
     * A null result from HardwareLookup means no factory is registered for the pair. It is turned
     * into a CreatingException that names both keys, so callers deal with a single error type.
     */
    private static CashDispenserDeviceFactory get(String deviceClass, String type) throws CreatingException {
        CashDispenserDeviceFactory factory = HardwareLookup.lookupCdd(deviceClass, type);
        if (factory == null) {
            throw new CreatingException("Factory for class='" + deviceClass + "' and type='" + type + "' is not found");
        }
        return factory;
    }

}
