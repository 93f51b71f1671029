/*
 * Creation contract for card reader drivers attached to a serial port.
 */
package ru.torteza.hdw.dev.crd;

import org.slf4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public interface SerialCardReaderFactory {

    CardReaderDriver create(SerialPort port, Logger log) throws CreatingException;
}
