/*
 * Immutable holder for one configured serial device: an enable switch, a required type string and
 * a port, which may be null because only the type is checked.
 */
package ru.torteza.hdw.base;

import ru.torteza.io.serial.SerialPort;

/**
 * device + port + appropriate params
 */
public class SerialDevConfiguration {
  private final boolean enable;
  private final String type;
  private final SerialPort port;

  public SerialDevConfiguration(boolean enable, String type, SerialPort port) {
    if (type == null) throw new NullPointerException("Type is null");
    this.enable = enable;
    this.type = type;
    this.port = port;
  }

  /**
   * @return device type
   */
  public String getType() {
    return type;
  }

  /**
   * @return serial port
   */
  public SerialPort getPort() {
    return port;
  }

  /**
   * @return status of enable
   */
  public boolean isEnable() {
    return enable;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    // Produces text such as SerialDevConfiguration{enable=true, type='x', port=...}, where the
    // port part comes from the port's own toString.
    sb.append("SerialDevConfiguration");
    sb.append("{enable=").append(enable);
    sb.append(", type='").append(type).append('\'');
    sb.append(", port=").append(port);
    sb.append('}');
    return sb.toString();
  }
}
