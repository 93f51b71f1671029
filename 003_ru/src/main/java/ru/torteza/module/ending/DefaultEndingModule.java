/*
 * Ends a payment by queueing, on the AWT event thread, a dialog that reports the payment complete
 * in the payment's locale. A listener on that dialog then carries the payment on. onEnding only
 * posts the task and returns at once. MainMenuTask keeps the Environment it was given and uses it
 * when it runs.
 */
package ru.torteza.module.ending;

import i18n.LocalizedMessages;

import java.awt.EventQueue;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.input.Environment;

/**
 * Завершение по умолчанию: сообщение об окончании платежа, после его закрытия - модуль
 * переинициализации (сдача, подарки, завершение, главное меню).
 */
public final class DefaultEndingModule extends EndingModuleBase
{
  private Logger logger = Logger.getLogger("pay");

  public DefaultEndingModule(AppContext anContext)
  {
    super(anContext);
  }

  public final void onEnding(Environment anEnv)
  {
    // The dialog is built later on the event thread, not in the caller's thread, so nothing here
    // waits for the user.
    EventQueue.invokeLater(new MainMenuTask(anEnv));
  }

  /**
   * Shows the completion dialog; closing it hands the payment to the reinit module.
   */
  final class MainMenuTask
    implements Runnable
  {
    final Environment environment;

    MainMenuTask(Environment anEnv)
    {
      environment = anEnv;
    }

    public final void run()
    {
      logger.info("Show the payment complete dialog");

      DialogScreen dialog = ComponentFactory.getInstance().createCompleteDialog(
                              DialogType.Info,
                              LocalizedMessages.get("Provider.payment.complete", environment.getLocale()),
                              10,
                              DC.cases(1, environment.getLocale()),
                              UserCase.Ok);

      // The listener is given this task, which holds the payment's environment, so the step after
      // the dialog works on the same payment.
      dialog.addListener(new MainMenuListener(this));
      context.showDialog(dialog);
    }
  }
}
