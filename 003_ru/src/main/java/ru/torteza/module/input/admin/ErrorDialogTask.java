package ru.torteza.module.input.admin;

import i18n.B;

import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;

/**
 * Shows the localized "open service menu" error dialog. Closing it is routed back through
 * DialogClosedListener to this task's listener and cancelListener.
 */
final class ErrorDialogTask implements Runnable {
    final Runnable cancelListener;
    final AdminInputModule.LoginScreenListener listener;

    ErrorDialogTask(AdminInputModule.LoginScreenListener loginScreenListener, Runnable runnable) {
        listener = loginScreenListener;
        cancelListener = runnable;
    }

    @Override
    public final void run() {
        // 6 and DC.cases(3, ...) are passed through unchanged. UserCase.Ok is the dialog's case
        // argument.
        DialogScreen dialog;
        (dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("ServiceMenu.open.error", listener.module.locale), 6, DC.cases(3, listener.module.locale), UserCase.Ok)).addListener(new DialogClosedListener(this));
        listener.module.context.showDialog(dialog);
    }
}
