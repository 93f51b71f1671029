/*
 * Carries the operator's answer from the update confirmation dialog back to the waiting updater
 * code. It stores the chosen UserCase on the ConfirmUpdateListener and wakes the threads waiting
 * on that listener.
 */
package ru.torteza.module.input.admin;

import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;

final class ConfirmDialogListener implements DialogListener {

    private ConfirmDialogTask runnable;

    ConfirmDialogListener(ConfirmDialogTask task) {
        this.runnable = task;
    }

    @Override
    public final void dialogClosed(UserCase userCase) {
        runnable.controller.logger.info("Selected case: " + userCase);
        // The answer is stored before notifyAll, so allowSize can read it as soon as it wakes.
        runnable.listener.userCase = userCase;
        synchronized (runnable.listener) {
            runnable.listener.notifyAll();
        }
    }

}
