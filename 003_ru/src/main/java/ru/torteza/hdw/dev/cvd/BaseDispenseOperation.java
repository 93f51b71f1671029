/*
 * Keeps a dispense operation's state behind a private monitor: setState stores a non-null state
 * and wakes all waiters, while the private wait helpers block until a state arrives. The timeout
 * action is fixed at construction, Capture by default. getResult always returns null, and
 * getBarcodeChecker returns null unless a subclass overrides it.
 */
package ru.torteza.hdw.dev.cvd;

public abstract class BaseDispenseOperation implements DispenseOperation  {
  private final Object lock = new Object();
  protected DispenseOperation.State state;
  protected final DispenseOperation.TimeoutAction timeoutAction;

  public BaseDispenseOperation() {
    this.timeoutAction = DispenseOperation.TimeoutAction.Capture;
  }

  public BaseDispenseOperation(TimeoutAction timeoutAction) {
    this.timeoutAction = timeoutAction;
  }

  @Override
  public final CvdEmptyMarker getResult() {
    return null;
  }

  @Override
  public BarcodeChecker getBarcodeChecker() {
    return null;
  }

  @Override
  public final void setState(DispenseOperation.State state) {
    if (state == null) {
      throw new NullPointerException("State is null");
    }

    synchronized (lock) {
      this.state = state;
      lock.notifyAll();
    }
  }

  private DispenseOperation.State currentState() {
    return state;
  }

  private DispenseOperation.State waitForState() throws InterruptedException {
    synchronized (lock) {
      // Also waits through CardIssued, so it returns only a later state such as CardTaken or
      // Failure; the loop recheck covers spurious wakeups.
      while(state == null || state == DispenseOperation.State.CardIssued) {
        lock.wait();
      }
    }

    return state;
  }

  private DispenseOperation.State waitForAnyState() throws InterruptedException {
    synchronized (lock) {
      while(state == null) {
        lock.wait();
      }
    }

    return state;
  }

  @Override
  public final TimeoutAction getTimeoutAction() {
    return timeoutAction;
  }

  @Override
  public String toString() {
    return "BaseDispenseOperation{" +
        "state=" + state +
        ", timeoutAction=" + timeoutAction +
        '}';
  }
}
