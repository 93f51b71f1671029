/*
 * Creates a dispenser driver for a port, with its counters kept either in files under a directory
 * or in a given serializator. AbstractCashDispenserDeviceFactory turns the directory form into the
 * serializator form.
 */
package ru.torteza.hdw.dev.cashdisp;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public interface CashDispenserDeviceFactory extends DeviceFactory {

    CashDispenserDriver create(SerialPort port, String counterDir, Logger log) throws CreatingException;

    CashDispenserDriver create(SerialPort port, Serializator szt, Logger log) throws CreatingException;

}
