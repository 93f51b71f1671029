package ru.torteza.module.ending;

import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;

/**
 * Hands the payment to the reinit module (change, present, completion, then the main menu) when
 * the dialog is closed.
 */
final class MainMenuListener implements DialogListener
{

  private DefaultEndingModule.MainMenuTask outer;

  MainMenuListener(DefaultEndingModule.MainMenuTask outer)
  {
    this.outer = outer;
  }

  public final void dialogClosed(UserCase userCase)
  {
    outer.environment.getReinitModule().reinit(outer.environment);
  }
}
