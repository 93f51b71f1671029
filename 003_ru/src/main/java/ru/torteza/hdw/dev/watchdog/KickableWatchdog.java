/*
 * Device contract whose kick call asks the driver to send a keep-alive.
 */
package ru.torteza.hdw.dev.watchdog;

import ru.torteza.hdw.base.Device;

public interface KickableWatchdog extends Device {

  void kick();
}
