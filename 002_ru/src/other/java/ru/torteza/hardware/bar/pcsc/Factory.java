/*
 * Plugs the contactless reader into the barcode device framework. Its description gives type bar
 * and name pcsc, and create builds a Driver with that type. createSearchable returns null, so no
 * searchable is offered for this device.
 */
package ru.torteza.hardware.bar.pcsc;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.barcode.AbstractBarcodeDeviceFactory;
import ru.torteza.hdw.dev.barcode.BarOptions;
import ru.torteza.hdw.dev.barcode.BarcodeScannerDriver;
import ru.torteza.hdw.dev.barcode.Descriptor;
import ru.torteza.io.serial.SerialPort;

public class Factory extends AbstractBarcodeDeviceFactory {

    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bar", "pcsc", "RFID ADAPTER");
    private static final Descriptor DESCRIPTOR = new Descriptor(0);

    @Override
    public Searchable createSearchable() {
        return null;
    }

    @Override
    public BarcodeScannerDriver create(SerialPort port, BarOptions options, Logger log) {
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
}
