/*
 * Serial device configuration that adds the dispenser's CvdOptions to the enable flag, driver type
 * and port kept by SerialDevConfig.
 */
package ru.torteza.hdw.dev.cvd;

import ru.torteza.hdw.base.SerialDevConfig;
import ru.torteza.io.serial.SerialPort;

public final class CvdConfiguration extends SerialDevConfig {

  private final CvdOptions options;

  public CvdConfiguration(boolean enable, String type, SerialPort port, CvdOptions options) {
    super(enable, type, port);
    this.options = options;
  }

  public CvdOptions getOptions() {
    return options;
  }

  @Override
  public String toString() {
    // Lists type, port and options; the enable flag is left out.
    return "CvdConfiguration{" +
        "type=" + getType() +
        ", port=" + getPort() +
        ", options=" + options +
        '}';
  }
}
