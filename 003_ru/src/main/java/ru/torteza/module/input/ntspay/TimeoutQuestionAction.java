/*
 * Shows the question the module posts from cancel when the keeper already held enough money to
 * pay. Unlike the other question actions, every answer goes straight to finishPayment with the
 * keeper that disable returned. Ok pays, while any other case makes finishPayment zero the output
 * and return the whole income as change. No branch here re-enables the cash devices.
 */
package ru.torteza.module.input.ntspay;

import i18n.LocalizedMessages;

import ru.torteza.cash.Keeper;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;

final class TimeoutQuestionAction implements Runnable {

    final NtsPayModule module;
    /**
     * A localization key chosen by cancel, resolved with the environment's locale when the dialog
     * is built.
     */
    private String message;
    final Keeper keeper;
    final boolean timeout;

    TimeoutQuestionAction(NtsPayModule module, String message,
            Keeper keeper, boolean exitByTimeout) {
        super();
        this.module = module;
        this.message = message;
        this.keeper = keeper;
        this.timeout = exitByTimeout;
    }

    @Override
    public final void run() {
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Question, LocalizedMessages.get(message,
                module.environment.getLocale()), 20, DC.cases(
                4, module.environment.getLocale()),
                UserCase.Ok);
        dialog.addListener(new DialogListener() {

            @Override
            public void dialogClosed(UserCase result) {
                module.logger.info("User make choise " + result);
                module.finishPayment(keeper, result, timeout);
            }
        });
        dialog.show(module.context.getShell());
    }
}
