/*
 * Registers the PC/SC card reader as a barcode device. create wraps the serial port, options and
 * logger in a PcscCardReader, while the descriptor, description and searcher getters each return a
 * fixed value.
 */
package ru.torteza.hardware.bar.pcsc;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.barcode.AbstractBarcodeDeviceFactory;
import ru.torteza.hdw.dev.barcode.BarcodeDevice;
import ru.torteza.hdw.dev.barcode.BarcodeFeatures;
import ru.torteza.hdw.dev.barcode.BarcodeScannerOptions;
import ru.torteza.io.serial.SerialPort;

public class Factory extends AbstractBarcodeDeviceFactory {
    /**
     * Shared static description; its type string is also handed to every reader that create
     * builds.
     */
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("bar", "pcsc", "RFID ADAPTER");

    private static final BarcodeFeatures DESCRIPTOR = new BarcodeFeatures(0);

    @Override
    public BarcodeDevice create(SerialPort port, BarcodeScannerOptions options, Logger log) {
        return new PcscCardReader(DESCRIPTION.getType(), port, options, log);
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
        // Returns null, so no Searchable is offered for this device kind.
        return null;
    }
}
