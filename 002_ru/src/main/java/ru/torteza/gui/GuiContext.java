package ru.torteza.gui;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.wait.WaitScreen;

/**
 * Lets the GUI show content screens, wait screens and dialogs.
 */
public interface GuiContext {

  void showScreen(ContentScreen screen);
  void showWait(WaitScreen screen);
  void showDialog(DialogInterface dialog);

  // Метод для заглушки для возбмодности промотки контента,
  // пока пользователь не принял решение
  boolean isCanRedirect();

}
