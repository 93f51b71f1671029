/*
 * Detects the printer on a serial port by trying candidate line settings until one answers with
 * model id 0x75 and a model name that passes the pattern check. The constructor supplies three 8N1
 * settings (19200, 9600, then 38400 baud) together with the driver that does the querying.
 * detectType takes its candidate list from portParams, then applies, opens, queries and closes for
 * each one.
 */
package ru.torteza.hardware.device.print.drivers;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.connection.SerialPrinterDevice;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.StopBits;

public final class CitizenPpu700SerialDevice extends SerialPrinterDevice {

  public CitizenPpu700SerialDevice(SerialPort port) {
    super(port, new SerialParams[]{
        new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.None),
        new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None),
        new SerialParams(38400, DataBits.Eight, StopBits.One, Parity.None)},
        new CitizenPpu700Printer(port),
        DeviceType.CitizenPpu700);
  }

  @Override
  @SuppressWarnings({"UnusedCatchParameter"})
  public final DeviceType detectType(boolean force) throws NoSuchDeviceException {
    // Any exception in an attempt, including a failed open, moves on to the next setting. The
    // finally block closes the port after every attempt, the matching one included, and the method
    // throws only once all settings fail.
    for (SerialParams params : portParams.get(force)) {
      try {
        serialPort.putParams(params);
        open();
        //Получаем идентификатор модели
        int modelId = printerApi.getModelId();
        if (modelId != 0x75) {
          continue;
        }
        logger.info("Citizen was found: modelId=0x75");
        String name = printerApi.getModel();
        logger.info("Model: " + name);
        if (!name.matches("")) {
          continue;
        }
        return null;
      } catch (Exception ex) {
        // try the next port settings
      } finally {
        close();
      }
    }
    throw new NoSuchDeviceException("Найденный принтер не является Citizen PPU-232");
  }
}
