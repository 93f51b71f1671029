/*
 * Holds a count and an array of credit events filled through the public setters by
 * CoinAcceptor.getBufferedCredit; both stay 0 and null until set.
 */
package ru.torteza.hardware.proto.cctalk.v2.coin;

import java.util.Arrays;

public final class BufferedCredit {

  private int count;
  private CreditEvent[] events;

  private CreditEvent[] getEvents() {
    return events;
  }

  public final void setEvents(CreditEvent[] events) {
    this.events = events;
  }

  private int getCount() {
    return count;
  }

  public final void setCount(int eventsCount) {
    this.count = eventsCount;
  }

  /**
   * Arrays.toString prints null while events is unset.
   */
  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("BufferedCredit[");
    sb.append("cnt=").append(count);
    sb.append(",events=").append(Arrays.toString(events));
    sb.append(']');
    return sb.toString();
  }
}
