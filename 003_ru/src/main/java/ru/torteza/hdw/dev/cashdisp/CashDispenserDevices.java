/*
 * Builds dispenser devices from a device class and a driver type through static calls. Bill
 * dispensers use class "bdm" and coin dispensers use "cdm". Each method looks up the factory for
 * that pair through HardwareLookup and calls its matching create overload, passing either a
 * counter directory or a serializator.
 */
package ru.torteza.hdw.dev.cashdisp;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public final class CashDispenserDevices
{

    /**
     * Not instantiable; only the static methods are used.
     */
    private CashDispenserDevices()
    {
    }

    private static CashDispenserDevice createBillDispenser(String type, SerialPort port, String counterDir, Logger logger) throws CreatingException
    {
        // A failed lookup surfaces as a CreatingException before any device is built.
        return lookupFactory("bdm", type).create(port, counterDir, logger);
    }

    private static CashDispenserDevice createBillDispenser(String type, SerialPort port, Serializator serializator, Logger logger) throws CreatingException
    {
        return lookupFactory("bdm", type).create(port, serializator, logger);
    }

    public static CashDispenserDevice createCoinDispenser(String type, SerialPort port, String counterDir, Logger logger) throws CreatingException
    {
        return lookupFactory("cdm", type).create(port, counterDir, logger);
    }

    private static CashDispenserDevice createCoinDispenser(String type, SerialPort port, Serializator serializator, Logger logger) throws CreatingException
    {
        return lookupFactory("cdm", type).create(port, serializator, logger);
    }

    private static CashDispenserDeviceFactory lookupFactory(String deviceClass, String type) throws CreatingException
    {
        CashDispenserDeviceFactory factory;
        // A null lookup becomes a CreatingException naming both values, e.g. class='cdm' and
        // type='x', so callers never receive a null factory.
        if ((factory = HardwareLookup.lookupCdd(deviceClass, type)) == null)
            throw new CreatingException("Factory for class='" + deviceClass +  "' and type='" + type + "' is not found");
        return factory;
    }

}
