/*
 * Registers the crt530 card dispenser with the driver lookup. It supplies a fixed description, a
 * descriptor and default options, a Crt530Searcher for port search, and drivers built on a port
 * that the caller has already opened. No port checker is offered.
 */
package ru.torteza.hardware.cvd.crt530;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.lookup.PortChecker;
import ru.torteza.hardware.search.Searchable;
import ru.torteza.hdw.dev.cvd.AbstractCardDispenserFactory;
import ru.torteza.hdw.dev.cvd.CardDispenserDriver;
import ru.torteza.hdw.dev.cvd.CvdDescriptor;
import ru.torteza.hdw.dev.cvd.CvdOptions;
import ru.torteza.hdw.dev.cvd.DispenserConfiguration;
import ru.torteza.io.serial.SerialPort;

/**
 * Drivers registration
 */
public class Factory implements AbstractCardDispenserFactory {

  public static final DeviceDescription DESCRIPTION = new DeviceDescription("cvd", "crt530",
    "Creator 530");
  /**
   * Differs from the crt570 descriptor, which is built with 5, so this is how the two models are
   * told apart.
   */
  public static final CvdDescriptor     DESCRIPTOR  = new CvdDescriptor(1);
  /**
   * The same option values as the crt570 factories use.
   */
  public static final CvdOptions        DEFAULT     = new CvdOptions(30 * 4, 30, 30, false, false);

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
    // No checker: callers get null and must rely on the searcher to detect the device.
    return null;
  }

  @Override
  public CardDispenserDriver create(SerialPort port, CvdOptions options, Logger logger) {
    // The driver configuration is built from the description's type, the port name and the given
    // options; the logger argument is not used.
    return new Crt530Dispenser(port, DispenserConfiguration.fromOptions(DESCRIPTION.getType(), port.getName(), options));
  }

  @Override
  public CvdDescriptor getDescriptor() {
    return DESCRIPTOR;
  }

  @Override
  public CvdOptions getDefaultOptions() {
    return DEFAULT;
  }


}
