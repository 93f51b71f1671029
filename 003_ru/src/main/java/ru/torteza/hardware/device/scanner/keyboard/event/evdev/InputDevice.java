/*
 * Describes an input event device: its identification numbers, evdev version, name and supported
 * event codes by type, plus registration of InputEventListeners and close.
 */
package ru.torteza.hardware.device.scanner.keyboard.event.evdev;

import java.util.List;
import java.util.Map;

public interface InputDevice
{
  int getEvdevVersion();

  short getBusType();

  short getVendor();

  short getProduct();

  short getVersion();

  String getDeviceName();

  Map<Integer, List<Integer>> getCapabilities();

  void addListener(InputEventListener listener);

  void removeListener(InputEventListener listener);

  void close();
}
