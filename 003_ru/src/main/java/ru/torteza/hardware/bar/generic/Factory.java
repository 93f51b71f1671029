/*
 * Registers the generic serial reader: create builds a GenericBarcodeReader typed from the shared
 * description. getDescriptor and getDeviceDescription return the same static instances on every
 * call, and no searchable is offered, so this reader has no port probe.
 */
package ru.torteza.hardware.bar.generic;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.barcode.AbstractBarcodeDeviceFactory;
import ru.torteza.hdw.dev.barcode.BarcodeDevice;
import ru.torteza.hdw.dev.barcode.BarcodeFeatures;
import ru.torteza.hdw.dev.barcode.BarcodeScannerOptions;
import ru.torteza.io.serial.SerialPort;

public class Factory extends AbstractBarcodeDeviceFactory {
    
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bar", "generic", "GENERIC");
    
    private static final BarcodeFeatures DESCRIPTOR = new BarcodeFeatures(0);

    @Override
    public BarcodeDevice create(SerialPort port, BarcodeScannerOptions options, Logger log) {
        return new GenericBarcodeReader(DESCRIPTION.getType(), port, options, log);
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
        // Returns null because this type has no probe, unlike the metrologic factory.
        return null;
    }

}
