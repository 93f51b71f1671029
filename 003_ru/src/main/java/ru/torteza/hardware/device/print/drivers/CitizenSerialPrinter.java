/*
 * Serial device wrapper that pairs the port with a BidirectionalCutPrinter under the
 * CitizenCTS2000 type, passing null as the second argument. detectType never returns normally: it
 * throws NoSuchDeviceException whatever preferred is.
 */
package ru.torteza.hardware.device.print.drivers;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.connection.SerialPrinterDevice;
import ru.torteza.io.serial.SerialPort;

public final class CitizenSerialPrinter
    extends SerialPrinterDevice {

  public CitizenSerialPrinter(SerialPort serialPort) {
    super(serialPort, null, new BidirectionalCutPrinter(serialPort), DeviceType.CitizenCTS2000);
  }

  @Override
  public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
    throw new NoSuchDeviceException("Найденный принтер не является Custom VKP80");
  }

}
