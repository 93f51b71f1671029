/*
 * Dispenser driver factory with two ways to build a device, from a counter directory or from a
 * ready serializator.
 */
package ru.torteza.hdw.dev.cashdisp;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public interface CashDispenserDeviceFactory extends DeviceFactory
{

    /**
     * AbstractCashDispenserDeviceFactory implements this variant by wrapping the directory in a
     * DurableSerializator.
     */
    CashDispenserDevice create(SerialPort port, String counterDir, Logger logger) throws CreatingException;

    CashDispenserDevice create(SerialPort port, Serializator serializator, Logger logger) throws CreatingException;

}
