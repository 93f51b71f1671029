package ru.torteza.module.input.admin;

import i18n.LocalizedMessages;

import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;

/**
 * Shows the localized "open service menu" error dialog. Closing it is routed back through
 * DialogClosedListener to this task's listener and cancelListener.
 * Made with a LocalUpdateController, it shows an error dialog on the event thread, using the
 * controller's GUI context and locale.
 */
final class ErrorDialogTask implements Runnable {
    final Runnable cancelListener;
    final AdminInputModule.LoginScreenListener listener;

    private String message;
    private LocalUpdateController controller;

    ErrorDialogTask(AdminInputModule.LoginScreenListener loginScreenListener, Runnable runnable) {
        listener = loginScreenListener;
        cancelListener = runnable;
    }

    ErrorDialogTask(LocalUpdateController controller, String message) {
        this((AdminInputModule.LoginScreenListener) null, null);
        this.controller = controller;
        this.message = message;
    }

    @Override
    public final void run() {
        if (controller != null) {
            // message is the text the controller has already looked up and formatted.
            DialogScreen errorDialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    message, 6, DC.cases(8, controller.locale), UserCase.Ok);

            controller.guiContext.showDialog(errorDialog);
            return;
        }
        // 6 and DC.cases(3, ...) are passed through unchanged. UserCase.Ok is the dialog's case
        // argument.
        DialogScreen dialog;
        (dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("ServiceMenu.open.error", listener.module.locale), 6, DC.cases(3, listener.module.locale), UserCase.Ok)).addListener(new DialogClosedListener(this));
        listener.module.context.showDialog(dialog);
    }
}
