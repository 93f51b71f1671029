package ru.torteza.hdw.base;

import java.util.Random;

/**
 * Makes random sleep. Support hard wakeup.
 */
final class Sleeper {
  /**
   * Guards sleepFlag and serves as the wait/notify monitor.
   */
  private final Object sleepSync = new Object();
  private final Random rnd = new Random();

  private boolean sleepFlag;


  /**
   * Supports device wakeup and stop thread using notifySleep method
   */
  public void sleep(int timeout) throws InterruptedException {
    checkTimeout(timeout, "Timeout");
    makeSleep(timeout);
  }

  /**
   * Sleep from 0 to MaxTimeout
   */
  public void randomSleep(int maxTimeout) throws InterruptedException {
    checkTimeout(maxTimeout, "MaxTimeout");
    // rnd.nextInt(n) gives 0 to n-1.
    makeSleep(rnd.nextInt(maxTimeout) + 1);
  }

  /**
   * Sleep from ConstTimeout to ConstTimeout + RandomTimeout
   */
  final public void randomSleep(int constTimeout, int randomTimeout) throws InterruptedException {
    checkTimeout(constTimeout, "ConstTimeout");
    checkTimeout(randomTimeout, "RandomTimeout");
    // For example, (500, 500) sleeps 500 to 999 ms.
    makeSleep(constTimeout + rnd.nextInt(randomTimeout));
  }

  public void makeSleep(int timeout) throws InterruptedException {
    synchronized (sleepSync) {
      // A pending wakeup is consumed instead of waiting, so a notify sent early is not lost.
      if (!sleepFlag) {
        sleepSync.wait(timeout);
      } else {
        sleepFlag = false;
      }
    }
  }

  /**
   * Wakeup from sleep
   */
  public void notifySleep() {
    synchronized (sleepSync) {
      // Set the flag under the lock before notifying so that a sleeper about to wait returns
      // immediately.
      sleepFlag = true;
      sleepSync.notifyAll();
    }
  }

  private void checkTimeout(int timeout, String name) {
    if (timeout <= 0) throw new IllegalArgumentException(name + " must be positive");
  }
}
