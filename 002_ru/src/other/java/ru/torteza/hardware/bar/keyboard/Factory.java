/*
 * Registers the keyboard scanner, whose driver takes characters through its Control rather than
 * reading the port. create builds that driver with this description's type, and createSearchable
 * returns null, so no port probe is offered.
 */
package ru.torteza.hardware.bar.keyboard;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.barcode.AbstractBarcodeDeviceFactory;
import ru.torteza.hdw.dev.barcode.BarOptions;
import ru.torteza.hdw.dev.barcode.BarcodeScannerDriver;
import ru.torteza.hdw.dev.barcode.Descriptor;
import ru.torteza.io.serial.SerialPort;

public class Factory extends AbstractBarcodeDeviceFactory {

    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bar", "keyboard", "KEYBOARD");
    private static final Descriptor DESCRIPTOR = new Descriptor(1);

    @Override
    public BarcodeScannerDriver create(SerialPort port, BarOptions options, Logger log) {
        // The port is passed on to BaseDriver, and createDeviceInfo calls port.asStr() when the
        // driver starts, so the port must not be null here.
        return new Driver(DESCRIPTION.getType(), port, options, log);
    }

    @Override
    public Descriptor getDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public Searchable createSearchable() {
        return null;
    }
}
