/*
 * Device factory that builds a register driver from a serial port, options and a logger, and
 * throws CreatingException when it cannot.
 */
package ru.torteza.hdw.dev.printer.kkm;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public interface KkmFactory extends DeviceFactory {
    KkmDriver create(SerialPort serialPort, KkmOptions options, Logger log) throws CreatingException;
}
