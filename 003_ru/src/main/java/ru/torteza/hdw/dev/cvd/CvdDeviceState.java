/*
 * Device state fixed to device code 15, with or without explicit flags; both constructors are
 * private.
 */
package ru.torteza.hdw.dev.cvd;

import ru.torteza.hdw.handling.DeviceState;

public final class CvdDeviceState extends DeviceState {

  private static int STATE_READY = 0x00000001;

  private static int FLAG_DEFAULT = 1;

  private CvdDeviceState(int state) {
    super((short) 15, state);
  }

  private CvdDeviceState(int state, int flags) {
    super((short) 15, state, flags);
  }
}
