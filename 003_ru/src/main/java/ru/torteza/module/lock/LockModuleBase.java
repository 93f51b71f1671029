/*
 * Base for lock screens. enter remembers the terminal state, refreshes the payment helper and then
 * reads the dealer and point from it. It passes these to the subclass to draw the lock, then
 * registers as a context listener. A cancel lifts the lock only when the registry reports a state
 * different from the remembered one. Otherwise the request is ignored.
 */
package ru.torteza.module.lock;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.state.TerminalState;
import ru.torteza.app.state.TerminalStateRegistry;
import ru.torteza.module.PaymentHelper;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;

public abstract class LockModuleBase implements LockModule
{
  private TerminalState state;
  protected AppContext context;

  private Logger logger;

  public LockModuleBase(AppContext context)
  {
    this.context = context;
    logger = Logger.getLogger("gui");
  }

  public int getType()
  {
    return 0;
  }

  public int getInactivityTimeout()
  {
    return 1;
  }

  public final  void enter(TerminalState initState)
  {
    state = initState;
    PaymentHelper.refresh();
    showLock(PaymentHelper.getDealer(), PaymentHelper.getPoint(), initState);

    context.addModuleListener(this);
  }


  protected abstract void showLock(Dealer dealer, Point currentPoint, TerminalState aState);

  public void cancel(Action2 anIntent)
  {
    TerminalState currentState = TerminalStateRegistry.getState();

    if (!currentState.equals(state))
    {
      logger.info("State was changed: " + state + "->" + currentState
                  + ", go to main menu");
      // The new state is stored before the intent runs, so a later cancel in the same state does
      // nothing.
      state = currentState;

      context.getShell().showPopup(null);
      anIntent.execute();
    }
  }

}
