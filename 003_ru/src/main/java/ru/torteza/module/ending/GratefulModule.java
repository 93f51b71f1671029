/*
 * Thanks the customer after a payment. onEnding composes a localized message and posts
 * GratefulDialogTask to the AWT event queue. The task builds an info dialog with a single OK case
 * and, when the dialog closes, hands the environment to the reinit module. The environment is held
 * in a field so the task and its listener can read it later.
 */
package ru.torteza.module.ending;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Session;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.input.Environment;

/**
 * Благодарственный глобальный диалог
 *
 */
public final class GratefulModule extends EndingModuleBase
{
  private Logger logger = Logger.getLogger("pay");
  /**
   * Overwritten by each onEnding call, so the dialog listener uses whatever value is current when
   * it fires.
   */
  private Environment environment;

  public GratefulModule(AppContext anContext)
  {
    super(anContext);
  };
  /**
   * Переопределение базового класса
   */
  public final  void onEnding(final Environment anEnv)
  {
    environment = anEnv;
    String subName = anEnv.getPaymentSystem().getName();
    String dealerName = anEnv.getDealer().getName();
    final Locale locale = anEnv.getLocale();
    String message;
    // Without a payment system name, the general text is used unformatted. Otherwise the name and
    // the dealer name fill MessageFormat arguments 0 and 1. In both branches a payback type of 1
    // selects the cbc key, and any other value selects the service key.
    if (subName == null || subName.isEmpty())
      message = LocalizedMessages.get((Session.getInstance().getPack().getPaybackType() == 1 ?
              "Provider.payment.complete.gift.cbc.general"
            : "Provider.payment.complete.gift.service.general"), locale);
    else
      message = MessageFormat.format(LocalizedMessages.get((Session.getInstance().getPack().getPaybackType() == 1 ?
              "Provider.payment.complete.gift.cbc"
            : "Provider.payment.complete.gift.service"), locale),
                  subName,
                  dealerName);

    EventQueue.invokeLater(new GratefulDialogTask(message));
  }

  /**
   * Задание диалога "спасибо"
   */
  final class GratefulDialogTask
    implements Runnable
  {
    private String message;

    public GratefulDialogTask(String aMessage)
    {
      message = aMessage;
    }

    public final void run()
    {
      logger.info("Show a grateful dialog");


      DialogScreen grateful = ComponentFactory.getInstance().createCompleteDialog(
                              DialogType.Info,
                              message,
                              10,
                              DC.cases(1, environment.getLocale()),
                              UserCase.Ok);


      grateful.addListener(new DialogListener()
      {
        public final  void dialogClosed(UserCase aCase)
        {
          logger.info("Dialog closed");
          environment.getReinitModule().reinit(environment);
        }
      });

      context.showDialog(grateful);
    }
  }
}
