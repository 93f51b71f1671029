/*
 * Binds the VKP80 driver to a serial port without line settings; detectType always throws, so
 * automatic detection never selects this printer.
 */
package ru.torteza.hardware.device.print.drivers;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.connection.SerialPrinterDevice;
import ru.torteza.io.serial.SerialPort;

public final class CustomVkp80SerialDevice extends SerialPrinterDevice {

  public CustomVkp80SerialDevice(SerialPort port) {
    super(port, null, new CustomVkp80Printer(port), DeviceType.CustomVkp80);
  }

  @Override
  public final DeviceType detectType(boolean force) throws NoSuchDeviceException {
    throw new NoSuchDeviceException("Найденный принтер не является Custom VKP80");
  }
}
