/*
 * Common entry point for ending steps. end logs a localized message, registers the module as a
 * context listener and then hands the environment to the subclass's onEnding. Cancel requests are
 * ignored, and the inactivity timeout is fixed at -1.
 */
package ru.torteza.module.ending;

import i18n.LocalizedMessages;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.app.context.AppContext;
import ru.torteza.module.input.Environment;

public abstract class EndingModuleBase implements EndingModule
{
  protected AppContext context;

  public EndingModuleBase(AppContext anContext)
  {
    context = anContext;
  }

  public int getType ()
  {
    return 6;
  }

  public int getInactivityTimeout()
  {
    return -1;
  }

  public void cancel(Action2 anIntent)
  {
  }

  public final void end(Environment anEnv)
  {
    Logger.getLogger("pay").info(LocalizedMessages.get("Module.ending", anEnv.getLocale()));

    context.addModuleListener(this);
    onEnding(anEnv);
  }

  public abstract void onEnding(Environment anEnv);
}
