/*
 * Creates barcode drivers and descriptors by type, through a factory found in HardwareLookup.
 */
package ru.torteza.hdw.dev.barcode;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.BaseFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public class BarcodeFactory extends BaseFactory {

    public static BarcodeScannerDriver createDriver(String type, SerialPort port, BarOptions options, Logger log)
            throws CreatingException {
        // The type is checked before any lookup is made.
        checkType(type);
        try {
            return getBarcodeDeviceFactory(type).create(port, options, log);
        } catch (Throwable ex) {
            throw new CreatingException(ex);
        }
    }

    public static Descriptor createDescriptor(String type) throws CreatingException {
        // No type check is made and no wrapping is done here, so only the lookup's
        // CreatingException or an exception from getDescriptor gets out.
        return getBarcodeDeviceFactory(type).getDescriptor();
    }

    private static BarcodeDeviceFactory getBarcodeDeviceFactory(String type) throws CreatingException {
        BarcodeDeviceFactory factory = HardwareLookup.lookupBar(type);
        // An unknown type gives null from the lookup, and that is turned into an error here.
        if (factory == null) throw new CreatingException("Can't find device factory");
        return factory;
    }
}
