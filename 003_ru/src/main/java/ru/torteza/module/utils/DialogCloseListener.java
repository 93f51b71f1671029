/*
 * A dialog listener that returns to the main menu whenever the dialog closes, whichever case the
 * user chose; the context passed in is held for that call.
 */
package ru.torteza.module.utils;

import ru.torteza.app.context.AppContext;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;

/**
 * Закрытие диалога возвращает в главное меню.
 */
public class DialogCloseListener implements DialogListener {

    private final AppContext context;

    public DialogCloseListener(AppContext context) {
        this.context = context;
    }

    @Override
    public void dialogClosed(UserCase value) {
        context.returnToMainMenu();
    }
}
