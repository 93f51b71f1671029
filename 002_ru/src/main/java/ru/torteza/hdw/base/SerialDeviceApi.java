/*
 * Base for serial devices that open their port directly. open calls port.open and then the
 * configurePort hook, and turns each failure into a DeviceNotOpenException that carries how long
 * to wait before retrying; configureForSearch is left to subclasses.
 */
package ru.torteza.hdw.base;

import java.io.IOException;

import ru.torteza.io.PortBusyException;
import ru.torteza.io.PortNotExistException;
import ru.torteza.io.WrongTypePortException;
import ru.torteza.io.serial.SerialPort;

public abstract class SerialDeviceApi implements DeviceApi {
  protected SerialPort port;

  /**
   * @param port configured specific model serial port
   */
  public SerialDeviceApi(SerialPort port) {
    if (port == null) {
      throw new IllegalArgumentException("SerialPort is null");
    }
    this.port = port;
  }

  @Override
  public void open() throws DeviceNotOpenException {
    try {
      port.open();
      configurePort(port);
    } catch (PortNotExistException ex) {
      throw new DeviceNotOpenException(ex, 1000 * 15);
    } catch (WrongTypePortException ex) {
      throw new DeviceNotOpenException(ex, 1000 * 30);
    } catch (PortBusyException ex) {
      throw new DeviceNotOpenException(ex, 1000 * 10);
    } catch (IOException ex) {
      throw new DeviceNotOpenException(ex, 1000 * 3);
    }
  }

  @Override
  public boolean isOpen() {
    return port.isOpen();
  }

  @Override
  public void close() {
    port.close();
  }

  protected void configurePort(SerialPort port) throws IOException {
    //Переопределить метод для доконфигурирования порта концретного устройства
  }
}
