/*
 * Shows the question dialog asking whether to download an update of a given size and attaches a
 * ConfirmDialogListener that reports the answer to the waiting ConfirmUpdateListener. The
 * controller supplies the locale, logger and GUI context used here and by that listener.
 */
package ru.torteza.module.input.admin;

import i18n.LocalizedMessages;

import java.text.MessageFormat;

import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;

final class ConfirmDialogTask implements Runnable {

    final RemoteUpdateController controller;
    final RemoteUpdateController.ConfirmUpdateListener listener;
    /**
     * The size as passed to allowSize. The message shows it divided by 1024 with two decimals, so
     * 1536 appears as 1.50, using the default locale's decimal separator.
     */
    private final int size;

    ConfirmDialogTask(RemoteUpdateController controller, RemoteUpdateController.ConfirmUpdateListener listener, int size) {
        this.controller = controller;
        this.listener = listener;
        this.size = size;
    }

    @Override
    public final void run() {
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                MessageFormat.format(LocalizedMessages.get("Provider.admin.update.confirm"), String.format("%.2f", ((double) size / 1024.0))), 20, DC.cases(2, controller.locale), UserCase.Ok);
        dialog.addListener(new ConfirmDialogListener(this));
        controller.guiContext.showDialog(dialog);
    }

}
