/*
 * A dialog listener that runs the given action when the dialog closes, whatever case was chosen;
 * with a null action, closing does nothing.
 */
package ru.torteza.module.utils;

import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;

/**
 * Закрытие диалога запускает заданное действие, если оно есть.
 */
public class RunnableActionListener implements DialogListener {

    private final Runnable action;

    public RunnableActionListener(Runnable action) {
        this.action = action;
    }

    @Override
    public void dialogClosed(UserCase value) {
        if (action != null) {
            action.run();
        }
    }
}
