/*
 * Probes a serial port for a bill validator driven through the tbv100 Api, and on a match
 * describes it as a bvr device of type tbv100. A probe opens the port, sends identification and
 * poll, and accepts only a nonzero active country. The port is closed whether or not the probe
 * succeeds.
 */
package ru.torteza.hardware.bvr.id003.search;

import java.io.IOException;

import ru.torteza.hardware.bvr.tbv100.Api;
import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.search.BaseSearchable;
import ru.torteza.hardware.search.NotFoundException;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class Searchable extends BaseSearchable {

  @Override
  protected DeviceDescription _search(final SerialPort port) throws NotFoundException {
    final Api api = new Api(port, log);
    // One attempt, no pause and a 100 ms I/O timeout keep a probe on a silent port short.
    api.getConnector().setAttempts(1);
    api.getConnector().setAttemptPause(0);
    api.getConnector().setIoTimeout(100);
    try {
      api.open();
      api.identification();
      api.poll();
      if (api.getActiveCountry() != 0) {
        return createDescriptor("bvr", "tbv100");
      }
      // A reply without an active country is no match and is reported as null rather than as an
      // exception.
      return null;
    } catch (final IOException ex) {
      throw new NotFoundException("Not found", ex);
    } finally {
      api.close();
    }
  }

  @Override
  public SerialParams[] getSearchParams(final int priority) {
    // Each priority yields one 8-data-bit, even-parity, one-stop-bit setting at a fixed baud rate;
    // priorities other than 0, 1 and 4 give none.
    if (priority == 0) {
      return new SerialParams[] { new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.Even) };
    }
    if (priority == 1) {
      return new SerialParams[] { new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.Even) };
    }
    if (priority == 4) {
      return new SerialParams[] { new SerialParams(38200, DataBits.Eight, StopBits.One, Parity.Even) };
    }
    return NO_SERIAL_PARAMS;
  }

  @Override
  public int getSearchOrder() {
    return 55;
  }

  @Override
  public boolean canSearch(final SerialPort port) {
    return canSearch(port, 3);
  }

  @Override
  public String identity(final SerialPort port) {
    return "n/a";
  }

}
