/*
 * Lets perform run at most once per timeout, measured with Timer.getCurrent; the first call always
 * runs.
 */
package ru.torteza.hdw.action;

import ru.torteza.hdw.timer.Timer;

public abstract class TimeoutPeriodicalAction extends AbstractPeriodicalAction {
  private long timeout;
  private Long last;

  public TimeoutPeriodicalAction(long timeout) {
    if(timeout < 0) {
      throw new IllegalArgumentException("Timeout must be positive");
    }
    this.timeout = timeout;
  }

  final @Override
  protected boolean canProcess() {
    long curr = Timer.getCurrent();
    System.out.printf("curr=%d, last=%d\n", curr,last);

    // A call exactly timeout after the last run is still refused; only later calls run and reset
    // last.
    if(last != null && curr - last <= timeout) {
      return false;
    }
    last = curr;
    return true;
  }
}
