/*
 * Binds the VKP80 driver to a USB port; detectType always throws, so automatic detection never
 * selects this printer.
 */
package ru.torteza.hardware.device.print.drivers;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.connection.UsbPrinterDevice;
import ru.torteza.io.usb.UsbPort;

public final class CustomVkp80UsbDevice extends UsbPrinterDevice {

  public CustomVkp80UsbDevice(UsbPort port) {
    super(port, new CustomVkp80Printer(port), DeviceType.CustomVkp80);
  }

  @Override
  public final DeviceType detectType(boolean force) throws NoSuchDeviceException {
    throw new NoSuchDeviceException("Найденный принтер не является Custom VKP80");
  }
}
