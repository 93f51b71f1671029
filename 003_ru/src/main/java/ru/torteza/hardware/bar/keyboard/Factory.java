/*
 * Registers the keyboard barcode reader type: create builds a KeyboardBarcodeReader typed from the
 * shared description. getDescriptor and getDeviceDescription hand back the same static instances
 * on each call, and no searchable is offered. Its descriptor is built with a different argument
 * than the generic and metrologic ones.
 */
package ru.torteza.hardware.bar.keyboard;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.barcode.AbstractBarcodeDeviceFactory;
import ru.torteza.hdw.dev.barcode.BarcodeDevice;
import ru.torteza.hdw.dev.barcode.BarcodeFeatures;
import ru.torteza.hdw.dev.barcode.BarcodeScannerOptions;
import ru.torteza.io.serial.SerialPort;

public class Factory extends AbstractBarcodeDeviceFactory {
    
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bar", "keyboard", "KEYBOARD");
    
    private static final BarcodeFeatures DESCRIPTOR = new BarcodeFeatures(1);

    @Override
    public BarcodeDevice create(SerialPort port, BarcodeScannerOptions options, Logger log) {
        return new KeyboardBarcodeReader(DESCRIPTION.getType(), port, options, log);
    }

    @Override
    public BarcodeFeatures getDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public Searchable createSearchable() {
        // No probe: this reader gets its characters through its scan listener rather than by
        // reading the port.
        return null;
    }

}
