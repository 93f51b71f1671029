/*
 * Provider that CardDispenserRegistry loads through ServiceLoader; it builds a DispenserHandle and
 * reports its descriptor and default options.
 */
package ru.torteza.hdw.dev.cvd;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceFactory;
import ru.torteza.hdw.CreatingException;
import ru.torteza.io.serial.SerialPort;

public interface AbstractCardDispenserFactory extends DeviceFactory {
  DispenserHandle create(SerialPort port, CvdOptions options, Logger log) throws CreatingException;
  CvdDescriptor getDescriptor();
  CvdOptions getDefaultOptions();
}
