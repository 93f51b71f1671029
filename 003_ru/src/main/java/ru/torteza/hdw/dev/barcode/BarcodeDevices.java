/*
 * Turns a driver type name into a barcode device through static calls. The type is checked first,
 * then the matching factory is fetched from HardwareLookup, and that factory builds the device.
 */
package ru.torteza.hdw.dev.barcode;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.DeviceParams;
import ru.torteza.io.serial.SerialPort;

public final class BarcodeDevices extends DeviceParams
{

    /**
     * Not instantiable; only the static methods are used.
     */
    private BarcodeDevices()
    {
    }

    public static BarcodeDevice createDevice(String type, SerialPort port, BarcodeScannerOptions options, Logger logger)
            throws CreatingException
    {

        requireType(type);
        BarcodeDeviceFactory factory = null;

        // Any failure, from a missing factory to an exception thrown by the driver, reaches the
        // caller wrapped in a CreatingException; a CreatingException raised inside is wrapped once
        // more.
        try
        {
            factory = loadPropertiesOrNull(type);
            return factory.create(port, options, logger);
        }
        catch (Throwable ex)
        {
            throw new CreatingException(ex);
        }
    }

    /**
     * Returns the feature descriptor of the factory found for the type.
     */
    private static BarcodeFeatures loadProperties(String type) throws CreatingException
    {
        BarcodeDeviceFactory factory = loadPropertiesOrNull(type);

        return factory.getDescriptor();
    }

    private static BarcodeDeviceFactory loadPropertiesOrNull(String type) throws CreatingException
    {
        BarcodeDeviceFactory factory = null;

        // A null lookup result means there is no factory for this type and becomes an exception,
        // so callers never see a null factory.
        if ((factory = HardwareLookup.lookupBar(type)) == null)
        {
            throw new CreatingException("Can't find device factory");
        }
        return factory;
    }

}
