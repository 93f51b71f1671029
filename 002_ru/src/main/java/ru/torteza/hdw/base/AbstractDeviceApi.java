/*
 * Implements the device lifecycle by handing open, status check, search setup and close to a
 * required serial connector. These methods are final, so subclasses can add device commands but
 * cannot change how the connection is handled.
 */
package ru.torteza.hdw.base;

import org.slf4j.Logger;

public abstract class AbstractDeviceApi<T extends SerialConnector> implements DeviceApi {
  protected final T conn;
  protected final Logger log;

  public AbstractDeviceApi(T conn, Logger log) {
    if(conn == null) throw new IllegalArgumentException("SerialConnector is null");
    if(log == null) throw new IllegalArgumentException("Logger is null");
    this.conn = conn;
    this.log = log;
  }

  @Override
  final public void open() throws DeviceNotOpenException {
    conn.open();
  }

  @Override
  final public boolean isOpen() {
    return conn.isOpen();
  }

  @Override
  final public void configureForSearch() {
    conn.configureForSearch();
  }

  @Override
  final public void close() {
    conn.close();
  }
}
