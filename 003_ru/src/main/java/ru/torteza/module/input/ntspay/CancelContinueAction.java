/*
 * Shows the question the module posts from cancel when the inserted money is not enough to pay,
 * and acts on the answer. A Cancel answer ends the payment through finishPayment, which for any
 * case other than Ok returns the whole income as change. Any other answer re-enables the cash
 * devices with the same keeper and runs the module's stored cancelCallback. It reads
 * module.environment, module.context and cancelCallback, so it must run after runPayment and a sum
 * screen action have set them.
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

final class CancelContinueAction implements Runnable
{
    final NtsPayModule module;
    final Keeper keeper;
    /**
     * Passed on to finishPayment unchanged, where it only reaches the log line about the outcome.
     */
    final boolean timeout;

    CancelContinueAction(NtsPayModule module, Keeper keeper,
        boolean exitByTimeout)
    {
        super();
        this.module = module;
        this.keeper = keeper;
        this.timeout = exitByTimeout;
    }

    @Override
    public final void run()
    {
        DialogScreen dialog =
            ComponentFactory.getInstance().createDialog(DialogType.Question,
                LocalizedMessages.get("Dialog.payment.cancel.continue",
                module.environment.getLocale()), 20, DC.cases(5,
                module.environment.getLocale()), UserCase.Cancel);
        dialog.addListener(new DialogListener()
        {
            @Override
            public void dialogClosed(UserCase result)
            {
                module.logger.info("User make choise " + result);
                if (result == UserCase.Cancel)
                {
                    module.logger.info("Disable cash devices");
                    module.finishPayment(keeper, result, timeout);
                }
                else
                {
                    module.enableCashManager(keeper);
                    module.cancelCallback.run();
                }
            }
        });
        dialog.show(module.context.getShell());
    }
}
