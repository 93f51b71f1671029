/*
 * Factory contract for barcode devices: it creates a driver on a serial port and describes the
 * device's features.
 */
package ru.torteza.hdw.dev.barcode;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public interface BarcodeDeviceFactory extends DeviceFactory {
    BarcodeScannerDriver create(SerialPort port, BarOptions options, Logger log) throws CreatingException;

    Descriptor getDescriptor();
}
