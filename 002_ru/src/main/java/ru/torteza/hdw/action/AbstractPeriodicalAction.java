package ru.torteza.hdw.action;

/**
 * Subclasses decide when to run; perform() always checks canProcess() first.
 */
public abstract class AbstractPeriodicalAction implements Action {
  @Override
  final public void perform() {
    if(canProcess()) {
      performPeriodical();
    }
  }

  /**
   * Implement logic which define this action should be performed or not
   */
  protected abstract boolean canProcess();

  /**
   * Heir of this class implements periodical perform process
   */
  protected abstract void performPeriodical();
}
