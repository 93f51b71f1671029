/*
 * Registers the crt570 card dispenser with the driver lookup. It supplies a fixed description,
 * descriptor 5 and default options, a Crt570Searcher for detection, and Crt570Dispenser drivers
 * built on a port the caller has already opened. No port checker is provided.
 */
package ru.torteza.hardware.cvd.crt570;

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

  public static final DeviceDescription DESCRIPTION = new DeviceDescription("cvd", "crt570",
    "Creator 570");
  public static final CvdDescriptor     DESCRIPTOR  = new CvdDescriptor(5);
  /**
   * Identical to the crt530 default options.
   */
  public static final CvdOptions        DEFAULT     = new CvdOptions(30 * 4, 30, 30, false, false);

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
    // Callers get null here, so detection goes through the searcher only.
    return null;
  }

  @Override
  public CardDispenserDriver create(SerialPort port, CvdOptions options, Logger logger) {
    // The configuration comes from the description's type, the port name and the options; the
    // logger argument is ignored.
    return new Crt570Dispenser(port, DispenserConfiguration.fromOptions(DESCRIPTION.getType(), port.getName(), options));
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
