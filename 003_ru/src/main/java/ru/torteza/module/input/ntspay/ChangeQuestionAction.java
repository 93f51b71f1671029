/*
 * Asks the getchange question when the sum screen's next action finds the inserted money not
 * enough and no child service has taken over. The answer is handled by ChangeAnswerListener, which
 * reads the module, keeper and cancelListener fields kept package-visible here. cancelListener is
 * the callback that the sum screen passed to onAction.
 */
package ru.torteza.module.input.ntspay;

import i18n.LocalizedMessages;

import ru.torteza.cash.Keeper;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;

final class ChangeQuestionAction implements Runnable
{
    final NtsPayModule module;
    final Keeper keeper;
    final Runnable cancelListener;

    ChangeQuestionAction(NtsPayModule module, Keeper keeper, Runnable cancelListener)
    {
        super();
        this.module = module;
        this.keeper = keeper;
        this.cancelListener = cancelListener;
    }

    @Override
    public final void run()
    {
        DialogScreen dialog =
            ComponentFactory.getInstance().
            createDialog(DialogType.Question, LocalizedMessages.get("Module.payment.getchange", module.environment.getLocale()), 20,
            DC.cases(21, module.environment.getLocale()), UserCase.Ok);
        dialog.addListener(new ChangeAnswerListener(this));
        dialog.show(module.context.getShell());
    }
}
