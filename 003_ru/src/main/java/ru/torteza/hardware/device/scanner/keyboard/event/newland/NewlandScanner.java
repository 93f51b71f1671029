/*
 * Builds an EventScanner whose InputEventListener is a new KeyEventDecoder, so events from the
 * port's device are decoded there. It then reports a NewlandScanner DeviceInfo carrying the port
 * name to the given consumer.
 */
package ru.torteza.hardware.device.scanner.keyboard.event.newland;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoConsumer;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.scanner.keyboard.event.EventScanner;
import ru.torteza.io.serial.SerialPort;

public final class NewlandScanner extends EventScanner
{
  public NewlandScanner(SerialPort port, DeviceInfoConsumer listener) throws IOException {
    super(port, new KeyEventDecoder());

    // This check runs after super has already opened the device and started its reader thread.
    if (listener == null)
      throw new NullPointerException("Listener not specify");

    DeviceInfo info = new DeviceInfo(DeviceType.NewlandScanner);
    info.setPort(port.getName());
    //Информация об устройстве
    listener.accept(info);
  }
}
