package ru.torteza.hdw.base;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.io.PortBusyException;
import ru.torteza.io.PortNotExistException;
import ru.torteza.io.WrongTypePortException;
import ru.torteza.io.serial.SerialPort;

public abstract class SerialConnector {
  protected final SerialPort port;
  protected final Logger log;

  /**
   *  @param port    configured specific model serial port
   * @param log   specific model logger
   */
  public SerialConnector(SerialPort port, Logger log) {
    if(port == null) throw new IllegalArgumentException("SerialPort is null");
    if(log == null) throw new IllegalArgumentException("Logger is null");
    this.port = port;
    this.log = log;
  }

  /**
   * Each failure cause maps to its own retry delay: 15 s missing, 30 s wrong type, 10 s busy, 3 s
   * other I/O.
   */
  final public void open() throws DeviceNotOpenException {
    try{
      port.open();
      try {
        configurePort(port);
      } catch (IOException ex) {
        // If port setup fails, the port is closed again.
        port.close();
        throw ex;
      }
    } catch(PortNotExistException ex) {
      throw new DeviceNotOpenException(ex, 1000*15);
    } catch(WrongTypePortException ex) {
      throw new DeviceNotOpenException(ex, 1000*30);
    } catch(PortBusyException ex){
      throw new DeviceNotOpenException(ex, 1000*10);
    } catch(IOException ex) {
      throw new DeviceNotOpenException(ex, 1000*3);
    }
  }

  final public boolean isOpen() {
    return port.isOpen();
  }

  final public void close() {
    port.close();
  }

  /**
   * Open and close port for realize low level protocol
   */
  public final void reopen() throws IOException {
    // configurePort is not re-applied after reopening.
    port.close();
    port.open();
  }

  /**
   * Set speed to port and read flush data
   */
  abstract protected void configureForSearch();

  /**
   * Called right after the port opens; the default does nothing.
   */
  protected void configurePort(SerialPort port) throws IOException {
    //Переопределить метод для доконфигурирования порта концретного устройства
  }
}
