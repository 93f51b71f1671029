package ru.torteza.hdw.base;

import java.io.IOException;

/**
 * Throw this exception on fail open
 */
public class DeviceNotOpenException extends IOException {
  /**
   * Delay chosen by the thrower according to the cause of the failure.
   */
  private final long sleep;

  public DeviceNotOpenException(long sleep) {
    this.sleep = sleep;
  }

  public DeviceNotOpenException(String message, long sleep) {
    super(message);
    this.sleep = sleep;
  }

  public DeviceNotOpenException(String message, Throwable cause, long sleep) {
    super(message, cause);
    this.sleep = sleep;
  }

  public DeviceNotOpenException(Throwable cause, long sleep) {
    super(cause);
    this.sleep = sleep;
  }

  /**
   * Milliseconds to wait before the next attempt to open the device
   */
  public long getSleep() {
    return sleep;
  }
}
