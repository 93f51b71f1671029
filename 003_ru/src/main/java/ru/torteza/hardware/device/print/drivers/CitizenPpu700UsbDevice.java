/*
 * Checks a USB-attached printer for model id 0x75 and a model name passing the pattern check, in a
 * single attempt with no port settings to vary.
 */
package ru.torteza.hardware.device.print.drivers;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.connection.UsbPrinterDevice;
import ru.torteza.io.usb.UsbPort;

public final class CitizenPpu700UsbDevice extends UsbPrinterDevice {

  public CitizenPpu700UsbDevice(UsbPort port) {
    super(port, new CitizenPpu700Printer(port), DeviceType.CitizenPpu700);
  }

  @Override
  public final DeviceType detectType(boolean force) throws NoSuchDeviceException {
    // The port is opened once and closed in finally. A failure while opening or querying is logged
    // at info level and ends in the same NoSuchDeviceException as a wrong id or name.
    try {
      open();
      int id = printerApi.getModelId();
      logger.debug("modelId=" + id);
      if (id == 0x75) {
        logger.info("Citizen was found: modelId=0x75");
        String name = printerApi.getModel();
        logger.info("Model: " + name);
        if (name.matches("")) {
          return null;
        }
      }
    } catch (Exception ex) {
      logger.info("modelId=" + ex.getMessage());
    } finally {
      close();
    }
    throw new NoSuchDeviceException("Найденный принтер не является Citizen PPU-232");
  }
}
