/*
 * Shows the cancel or timeout question that the module posts when the keeper gained money during
 * disabling and that money is enough to pay. The dialog text is looked up from the key passed in,
 * and Ok is given as the dialog's case argument. A Cancel answer finishes the payment as
 * cancelled, so finishPayment refunds the income as change. Any other answer re-enables the cash
 * devices with the same keeper and runs the module's cancelCallback so input can go on.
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

final class CancelQuestionAction implements Runnable
{
    final NtsPayModule module;
    /**
     * A localization key such as Dialog.payment.cancel or Dialog.payment.timeout, not display
     * text; run resolves it with the environment's locale.
     */
    private String message;
    final Keeper keeper;
    final boolean timeout;

    CancelQuestionAction(NtsPayModule module, String message,
        Keeper keeper, boolean exitByTimeout)
    {
        super();
        this.module = module;
        this.message = message;
        this.keeper = keeper;
        this.timeout = exitByTimeout;
    }

    @Override
    public final void run()
    {
        DialogScreen dialog =
            ComponentFactory.getInstance().createDialog(DialogType.Question,
                LocalizedMessages.get(message, module.environment.getLocale()),
                20, DC.cases(5, module.
                environment.getLocale()), UserCase.Ok);
        dialog.addListener(new DialogListener()
        {
            @Override
            public void dialogClosed(UserCase result)
            {
                module.logger.info("User make choise " + result);
                if (result == UserCase.Cancel)
                {
                    module.logger.info("Process cancel");
                    module.finishPayment(keeper, result, timeout);
                }
                else
                {
                    module.logger.info("Enable devices again");
                    module.enableCashManager(keeper);
                    module.cancelCallback.run();
                }
            }
        });
        dialog.show(module.context.getShell());
    }
}
