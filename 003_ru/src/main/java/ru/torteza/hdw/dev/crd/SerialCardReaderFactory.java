/*
 * Builds a reader provider on a serial port; CardReaders.createSerial calls it after finding the
 * factory by type.
 */
package ru.torteza.hdw.dev.crd;

import org.slf4j.Logger;

import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public interface SerialCardReaderFactory {
    CardReaderProvider create(SerialPort port, Logger log)
            throws CreatingException;
}
