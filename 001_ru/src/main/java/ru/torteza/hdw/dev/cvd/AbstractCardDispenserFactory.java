/*
 * Contract for a device factory that builds a card dispenser driver on an opened serial port from
 * given options, and reports the dispenser's descriptor and default options.
 */
package ru.torteza.hdw.dev.cvd;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public interface AbstractCardDispenserFactory extends DeviceFactory {

    CardDispenserDriver create(SerialPort port, CvdOptions options, Logger logger) throws CreatingException;

    CvdDescriptor getDescriptor();

    CvdOptions getDefaultOptions();
}
