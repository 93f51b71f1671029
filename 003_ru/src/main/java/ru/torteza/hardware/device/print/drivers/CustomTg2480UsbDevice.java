/*
 * Binds the TG2480 driver to a USB port; detectType throws unconditionally, so automatic detection
 * never reports this printer.
 */
package ru.torteza.hardware.device.print.drivers;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.connection.UsbPrinterDevice;
import ru.torteza.io.usb.UsbPort;

public final class CustomTg2480UsbDevice extends UsbPrinterDevice {

  public CustomTg2480UsbDevice(UsbPort port) {
    super(port, new CustomTg2480Printer(port), DeviceType.CustomTg2480);
  }

  @Override
  public final DeviceType detectType(boolean force) throws NoSuchDeviceException {
    throw new NoSuchDeviceException("Printer not found");
  }
}
