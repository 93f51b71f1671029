/*
 * Lock screen that opens the admin provider when the right code is touched in. showLock builds the
 * lock content for the dealer, point and state ids. It shows that content with a popup wired to
 * PinLockListener, or an error dialog if no popup was created. The listener keeps the last four
 * touched areas in a ring and rebuilds a four-digit number after every touch.
 */
package ru.torteza.module.lock;

import i18n.LocalizedMessages;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.state.TerminalState;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.lock.LockScreen;
import ru.torteza.gui.screen.popup.lock.LockScreenClick;
import ru.torteza.gui.screen.popup.lock.LockScreenListener;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.custom.ComplexLockScreen;
import ru.torteza.gui2.screen.custom.LockScreenInit;
import ru.torteza.module.PaymentHelper;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.app.context.AppContext;

public final class PinLockModule extends LockModuleBase
{
  /**
   * Ring of the last four touches. It is pre-filled so every slot holds an entry before four real
   * touches.
   */
  private LockScreenClick[] buttons;
  /**
   * Slot that receives the next touch, kept between 0 and 3.
   */
  private int index;
  private ComplexLockScreen lockScreen;
  private LockScreenListener listener;
  private Logger logger;

  public PinLockModule(AppContext context)
  {
    super(context);

    lockScreen = ComponentFactory.getInstance().createLockScreen();

    buttons = new LockScreenClick[4];

    for (int i = 0; i < 4; i++) {
      buttons[i] = new LockScreenClick(0);
    }

    listener = new PinLockListener();

    logger = Logger.getLogger("gui");
  }

  private static final int newPin = 1643;

  public final void showLock(Dealer dealer, Point currentPoint, TerminalState aState)
  {
        LockScreenInit attributes = new LockScreenInit(
           Locale.getDefault(),
           dealer,
           currentPoint,
           Integer.toString(aState.getStateId()),
           Integer.toString(aState.getSubStateId()));

    LockScreen screen = lockScreen.init(attributes);
    context.showScreen(lockScreen);


    if (screen != null)
    {
      screen.setListener(listener);
      context.getShell().showPopup(screen);
    }
    else
    {
      PaymentHelper.showErrorDialog(context, 20,
                   LocalizedMessages.get("Module.entry.create.lock"),
                   DC.cases(1));
    }
  }

  /**
   * Listen for lock screen area touching.
   */
  final class PinLockListener implements LockScreenListener
  {
    public final void onAreaClick(LockScreenClick click)
    {
      UserAction.getInstance().update();

      buttons[index] = click;

      int pin = 0;

      // the last four touched areas form the digits of the code, newest last
      for (int i = 0; i < 4; i++) {
        // Wraps backwards around the ring, so with index 1, i = 2 reads slot 3. The newest touch
        // becomes the units digit, so touching areas 2, 5, 7, 9 in that order yields 2579.
        int j = (index - i < 0)? index - i + 4: index - i;
        pin +=  buttons[j].getAreaId() * Math.pow(10, i);
      }

      index = (index + 1) % 4;

      // A mismatch only logs the number. The ring keeps rolling, so the next touch is checked
      // against the new last four.
      if (pin == newPin) {
        logger.info("Unlock screen");
        context.getShell().showPopup(null);
        AppEnvironment.getInstance().open(ProviderType.AdminProvider);
      }
      else
        logger.error("wrong code: " + pin);

    }
  }

}
