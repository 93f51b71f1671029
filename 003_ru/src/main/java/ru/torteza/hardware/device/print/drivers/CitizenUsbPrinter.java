/*
 * USB device wrapper that drives the port through a BidirectionalCutPrinter under the
 * CitizenCTS2000 type. detectType throws NoSuchDeviceException unconditionally, so this class
 * never confirms a detected printer.
 */
package ru.torteza.hardware.device.print.drivers;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.connection.UsbPrinterDevice;
import ru.torteza.io.usb.UsbPort;

public final class CitizenUsbPrinter
    extends UsbPrinterDevice {

  public CitizenUsbPrinter(UsbPort usbPort) {
    super(usbPort, new BidirectionalCutPrinter(usbPort), DeviceType.CitizenCTS2000);
  }

  @Override
  public final DeviceType detectType(boolean preferred) throws NoSuchDeviceException {
    throw new NoSuchDeviceException("Найденный принтер не является Custom VKP80");
  }

}
