/*
 * Relays the closing of the error dialog by posting the user's choice to the AWT event queue as a
 * DialogClosedTask, which reads the task field.
 */
package ru.torteza.module.input.admin;

import java.awt.EventQueue;

import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;

final class DialogClosedListener implements DialogListener {
    final ErrorDialogTask task;

    DialogClosedListener(ErrorDialogTask errorDialogTask) {
        task = errorDialogTask;
    }

    @Override
    public final void dialogClosed(UserCase userCase) {
        EventQueue.invokeLater(new DialogClosedTask(this, userCase));
    }
}
