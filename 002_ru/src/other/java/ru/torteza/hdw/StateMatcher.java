/*
 * Reports whether a value differs from the last one seen. It logs either every change or, when the
 * interval in minutes is positive, a reminder of an unchanged state.
 */
package ru.torteza.hdw;

import org.slf4j.Logger;

/**
 * Matcher that reflect change states.
 */
public class StateMatcher<T> {
  public static final int INTERVAL_ON_CHANGE = -1;
  public static final int INTERVAL_1H = 60;
  public static final int INTERVAL_3H = 60 * 3;
  public static final int INTERVAL_6H = 60 * 6;
  public static final int INTERVAL_12H = 60 * 12;

  private final Logger log;
  private final int interval; // minutes; if not positive - log only change
  private T last;
  private long lastChange;

  public StateMatcher(Logger log) {
    this(log, INTERVAL_ON_CHANGE);
  }

  public StateMatcher(Logger log, int interval) {
    this.log = log;
    this.interval = interval;
  }

  public boolean isChange(T obj) {
    long now = System.currentTimeMillis();
    // A null last value counts as a change, including null after null.
    if (last != null && last.equals(obj)) {
      // lastChange moves only on change, so once the interval has passed (60 minutes is 3,600,000
      // ms) every further equal call logs again.
      if (interval > 0 && (now - lastChange) > (60L * 1000L * interval)) {
        log.info("State current: " + obj);
      }
      return false;
    } else {
      if (interval <= 0) {
        log.info("State change: " + obj);
      }
      last = obj;
      lastChange = now;
      return true;
    }
  }
}
