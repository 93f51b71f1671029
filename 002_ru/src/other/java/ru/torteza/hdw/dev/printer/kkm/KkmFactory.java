/*
 * Creates a KKM printer on a serial port from its options and a logger.
 */
package ru.torteza.hdw.dev.printer.kkm;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public interface KkmFactory extends DeviceFactory {

    KkmPrinter create(SerialPort port, KkmPrtOptions options, Logger log)
        throws CreatingException;
}
