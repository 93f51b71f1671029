/*
 * Serial-device configuration for the watchdog; its toString reports type and port but leaves out
 * the enable flag.
 */
package ru.torteza.hdw.dev.watchdog;

import ru.torteza.hdw.base.SerialDevConfig;
import ru.torteza.io.serial.SerialPort;

public final class WatchdogConfiguration extends SerialDevConfig {

  public WatchdogConfiguration(boolean enable, String type, SerialPort port) {
    super(enable, type, port);
  }

  @Override
  public final String toString() {
    return "WdtConfiguration{type=" + getType()
        + ",port=" + getPort() + '}';
  }
}
