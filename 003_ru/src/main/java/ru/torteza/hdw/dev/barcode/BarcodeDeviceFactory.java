/*
 * Driver factory returned by HardwareLookup: it describes its scanner's features and builds a
 * device on a given serial port with given options and logger.
 */
package ru.torteza.hdw.dev.barcode;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public interface BarcodeDeviceFactory extends DeviceFactory
{

    BarcodeFeatures getDescriptor();

    BarcodeDevice create(SerialPort port, BarcodeScannerOptions options, Logger logger) throws CreatingException;

}
