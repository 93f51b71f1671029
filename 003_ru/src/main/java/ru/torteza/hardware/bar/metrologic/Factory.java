/*
 * Registers the Metrologic reader type: create builds a MetrologicBarcodeReader typed from the
 * shared description, and getDescriptor and getDeviceDescription hand back static instances.
 * Unlike the generic and keyboard factories, it offers a port probe.
 */
package ru.torteza.hardware.bar.metrologic;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.barcode.AbstractBarcodeDeviceFactory;
import ru.torteza.hdw.dev.barcode.BarcodeDevice;
import ru.torteza.hdw.dev.barcode.BarcodeFeatures;
import ru.torteza.hdw.dev.barcode.BarcodeScannerOptions;
import ru.torteza.io.serial.SerialPort;

public class Factory extends AbstractBarcodeDeviceFactory {
    
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bar", "metrologic", "METROLOGIC");
    
    private static final BarcodeFeatures DESCRIPTOR = new BarcodeFeatures(0);

    @Override
    public BarcodeDevice create(SerialPort port, BarcodeScannerOptions options, Logger log) {
        return new MetrologicBarcodeReader(DESCRIPTION.getType(), port, options, log);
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
        // Builds a new probe on each call; the probe opens and closes whatever port it is given on
        // each detect.
        return new MetrologicProbe();
    }

}
