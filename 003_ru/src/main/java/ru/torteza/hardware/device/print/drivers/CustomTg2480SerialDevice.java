/*
 * Binds the TG2480 driver to a serial port with no list of line settings, and detectType always
 * throws, so automatic detection never reports this printer.
 */
package ru.torteza.hardware.device.print.drivers;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.connection.SerialPrinterDevice;
import ru.torteza.io.serial.SerialPort;

public final class CustomTg2480SerialDevice extends SerialPrinterDevice {

  public CustomTg2480SerialDevice(SerialPort port) {
    super(port, null, new CustomTg2480Printer(port), DeviceType.CustomTg2480);
  }

  @Override
  public final DeviceType detectType(boolean force) throws NoSuchDeviceException {
    throw new NoSuchDeviceException("Printer not found");
  }
}
