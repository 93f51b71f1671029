/*
 * Builds a crt530 driver from a configuration by opening the configured port itself at 9600 baud,
 * eight data bits, one stop bit and no parity. The crt570 factory uses two stop bits. It also
 * supplies the same description and searcher as the other crt530 factory, and no port checker.
 */
package ru.torteza.hardware.cvd.crt530;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.lookup.PortChecker;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.cvd.AbstractImplementationFactory;
import ru.torteza.hdw.dev.cvd.CardDispenserDriver;
import ru.torteza.hdw.dev.cvd.CvdOptions;
import ru.torteza.hdw.dev.cvd.DispenserConfiguration;
import ru.torteza.io.PortOpener;
import ru.torteza.io.WrongPortFormatException;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.StopBits;

public class Factory2 extends AbstractImplementationFactory {
  public static final DeviceDescription DESCRIPTION = new DeviceDescription("cvd", "crt530",
    "Creator 530");
  /**
   * Same option values as Factory.DEFAULT, but this class's create method never reads it.
   */
  public static final CvdOptions        DEFAULT     = new CvdOptions(30 * 4, 30, 30, false, false);

  @Override
  public CardDispenserDriver create(final DispenserConfiguration config) throws CreatingException {
    try {
      // The port is opened here, before the driver exists, so the driver owns an already opened
      // port.
      return new Crt530Dispenser(PortOpener.open(config.getPort(),
        new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)), config);
    } catch (WrongPortFormatException e) {
      // A malformed port name is rethrown as CreatingException, so callers see a single checked
      // failure type.
      throw new CreatingException(e);
    }
  }

  @Override
  public DeviceDescription getDeviceDescription() {
    return DESCRIPTION;
  }

  @Override
  public Searchable createSearchable() {
    return new Crt530Searcher();
  }

  @Override
  public PortChecker createChecker(SerialPort port) {
    return null;
  }

}
