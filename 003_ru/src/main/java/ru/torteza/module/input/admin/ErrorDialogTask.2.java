package ru.torteza.module.input.admin;

import i18n.B;

import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;

/**
 * Shows an error dialog on the event thread, using the controller's GUI context and locale.
 */
final class ErrorDialogTask implements Runnable {

    private String message;
    private LocalUpdateController controller;

    ErrorDialogTask(LocalUpdateController controller, String message) {
        this.controller = controller;
        this.message = message;
    }

    @Override
    public final void run() {
        // message is used as a bundle key here and resolved in the controller's locale.
        DialogScreen errorDialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                B.get(message, controller.locale), 6, DC.cases(8, controller.locale), UserCase.Ok);

        controller.guiContext.showDialog(errorDialog);
    }

}
