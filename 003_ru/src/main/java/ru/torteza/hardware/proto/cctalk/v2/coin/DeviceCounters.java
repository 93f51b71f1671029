/*
 * Holds four private int counters with no methods that read or set them.
 */
package ru.torteza.hardware.proto.cctalk.v2.coin;

public final class DeviceCounters {

  private  int errorCount;
  private  int sortedCount;
  private  int acceptedCount;
  private  int rejectedCount;
}
