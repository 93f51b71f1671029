/*
 * Serial device wrapper that pairs the port with a CitizenStatusPrinter under the CitizenPpu232
 * type, passing null as the second constructor argument. detectType always refuses by throwing
 * NoSuchDeviceException.
 */
package ru.torteza.hardware.device.print.drivers;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.connection.SerialPrinterDevice;
import ru.torteza.io.serial.SerialPort;

public final class CitizenPpu232Printer
    extends SerialPrinterDevice {

  public CitizenPpu232Printer(SerialPort serialPort) {
    super(serialPort, null, new CitizenStatusPrinter(serialPort), DeviceType.CitizenPpu232);
  }

  @Override
  public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
    throw new NoSuchDeviceException("Найденный принтер не является Citizen PPU-232");
  }

}
