/*
 * Lifecycle contract for a device: open, status check, search setup, close.
 */
package ru.torteza.hdw.base;

public interface DeviceApi {
  void open() throws DeviceNotOpenException;

  boolean isOpen();

  void configureForSearch();

  void close();
}
