/*
 * Contract for pluggable card dispenser factories, which CardDispenserFactory discovers through
 * ServiceLoader. Each one builds a driver on a serial port and supplies a descriptor and default
 * options.
 */
package ru.torteza.hdw.dev.cvd;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

/**
 * Создаёт драйвер модуля подачи карт.
 */
public interface AbstractCardDispenserFactory extends DeviceFactory {

    CardDispenserDriver create(SerialPort port, CvdOptions options, Logger log) throws CreatingException;

    CvdDescriptor getDescriptor();

    CvdOptions getDefaultOptions();
}
