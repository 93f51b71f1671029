/*
 * Creates a crt570 driver from a configuration by opening the configured port at 9600 baud, eight
 * data bits, two stop bits and no parity. These match the searcher's first settings and the
 * default stop-bit hook. A badly formatted port name becomes a CreatingException. It also supplies
 * the crt570 description and searcher and returns no port checker; the descriptor and default
 * option constants are declared here but not read by its methods.
 */
package ru.torteza.hardware.cvd.crt570;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.lookup.PortChecker;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.cvd.AbstractImplementationFactory;
import ru.torteza.hdw.dev.cvd.CardDispenserDriver;
import ru.torteza.hdw.dev.cvd.CvdDescriptor;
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
  public static final DeviceDescription DESCRIPTION = new DeviceDescription("cvd", "crt570",
    "Creator 570");
  public static final CvdDescriptor     DESCRIPTOR  = new CvdDescriptor(5);
  public static final CvdOptions        DEFAULT     = new CvdOptions(30 * 4, 30, 30, false, false);

  @Override
  public CardDispenserDriver create(final DispenserConfiguration config) throws CreatingException {
    try {
      // The driver gets an already opened port; Crt570Dispenser reports its descriptor from
      // Factory, not from this class.
      return new Crt570Dispenser(PortOpener.open(config.getPort(),
        new SerialParams(9600, DataBits.Eight, StopBits.Two, Parity.None)), config);
    } catch (WrongPortFormatException e) {
      // Wrapping keeps the caller's checked failure type to CreatingException only.
      throw new CreatingException(e);
    }
  }

  @Override
  public DeviceDescription getDeviceDescription() {
    return DESCRIPTION;
  }

  @Override
  public Searchable createSearchable() {
    return new Crt570Searcher();
  }

  @Override
  public PortChecker createChecker(SerialPort port) {
    return null;
  }

}
