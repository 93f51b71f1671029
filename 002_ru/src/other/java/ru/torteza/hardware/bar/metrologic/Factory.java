/*
 * Registers the metrologic scanner. create builds the byte-wise Driver under this description's
 * type, and createSearchable supplies this package's serial probe so that ports can be tested for
 * this device.
 */
package ru.torteza.hardware.bar.metrologic;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.barcode.AbstractBarcodeDeviceFactory;
import ru.torteza.hdw.dev.barcode.BarOptions;
import ru.torteza.hdw.dev.barcode.BarcodeScannerDriver;
import ru.torteza.hdw.dev.barcode.Descriptor;
import ru.torteza.io.serial.SerialPort;

public class Factory extends AbstractBarcodeDeviceFactory {

    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bar", "metrologic", "METROLOGIC");
    private static final Descriptor DESCRIPTOR = new Descriptor(0);

    @Override
    public BarcodeScannerDriver create(SerialPort port, BarOptions options, Logger log) {
        // Each call yields a new driver whose thread is not yet started.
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
        // A new probe on each call, made from this package's Searchable class.
        return new Searchable();
    }
}
