/*
 * Pluggable device factory that builds a Modem on a serial port with the given options and logger,
 * throwing CreatingException on failure.
 */
package ru.torteza.hdw.dev.modem;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public interface ModemDeviceFactory extends DeviceFactory{
    Modem create(SerialPort port, ModOptions options, Logger log) throws CreatingException;
}
