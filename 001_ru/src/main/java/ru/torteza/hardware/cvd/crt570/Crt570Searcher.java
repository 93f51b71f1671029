/*
 * Detects the dispenser on a serial port by opening it and reading the sensor word, with one
 * attempt and no retries so probing stays short. Any IOException becomes NotFoundException, and
 * the port is closed in every case. It offers 9600 baud at index 0, then 19200 and 38400, then the
 * base defaults. Stop bits and address come from hook methods that subclasses may override.
 */
package ru.torteza.hardware.cvd.crt570;

import java.io.IOException;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.SearcherBase;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.StopBits;

public class Crt570Searcher extends SearcherBase {
  @Override
  protected DeviceDescription detect(SerialPort port) throws NotFoundException {
    Crt570Api api = new Crt570Api(port, getAddress());
    api.getTransport().setAttempts(1);
    api.getTransport().setRetries(0);
    try {
      api.open();
      api.readSensors();
      // A successful sensor read returns null rather than a description.
      return null;
    } catch (IOException ioe) {
      throw new NotFoundException("Not found",ioe);
    } finally {
      api.close();
    }
  }

  @Override
  public SerialParams[] getParams(int index) {
    switch (index) {
      // 9600 baud is tried first, the same rate the factories open at.
      case 0: return new SerialParams[]{new SerialParams(9600, DataBits.Eight, getStopBits(), Parity.None)};
      case 1: return new SerialParams[]{
        new SerialParams(19200, DataBits.Eight, getStopBits(), Parity.None),
        new SerialParams(38400, DataBits.Eight, getStopBits(), Parity.None)
      };
      default: return DEFAULT_PORTS;
    }
  }

  @Override
  public int getPriority() {
    // A fixed search priority value reported to the search framework.
    return 49;
  }

  @Override
  public boolean canHandle(SerialPort port) {
    // Whether the port may be searched is left to the base class, called with 1.
    return isPortAllowed(port, 1);
  }

  // Hook methods
  @SuppressWarnings("WeakerAccess")
  protected Integer getAddress() {
    return 0;
  }

  @SuppressWarnings("WeakerAccess")
  protected StopBits getStopBits() {
    return StopBits.Two;
  }

}
