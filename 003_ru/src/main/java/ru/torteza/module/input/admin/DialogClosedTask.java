/*
 * Handles the user's choice on the event thread, reaching the module and cancelListener through
 * the ErrorDialogTask stored in the listener.
 */
package ru.torteza.module.input.admin;

import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.PaymentHelper;

final class DialogClosedTask implements Runnable {
    private UserCase userCase;
    private DialogClosedListener outerListener;

    DialogClosedTask(DialogClosedListener dialogClosedListener, UserCase userCase) {
        outerListener = dialogClosedListener;
        this.userCase = userCase;
    }

    @Override
    public final void run() {
        // Cancel closes the module; any other choice hands over to the cancel listener
        if (userCase == UserCase.Cancel) {
            // Returning here means cancelListener never runs after a Cancel.
            outerListener.task.listener.module.cancel(null);
            return;
        }
        PaymentHelper.runIfPresent(outerListener.task.cancelListener);
    }
}
