/*
 * Handles the answer to the repeat-payment question asked by CompletionModule. Ok restarts the
 * payment through the input module with the same details. Any other answer returns to the main
 * menu and logs the finish message.
 */
package ru.torteza.module.completion;

import i18n.LocalizedMessages;

import org.apache.log4j.Logger;

import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.Environment;
import ru.torteza.service.comission.Commission;

final class ConfirmDialogListener implements DialogListener {

    private CompletionModule owner;
    private Environment environment;

    ConfirmDialogListener(CompletionModule owner, Environment environment) {
        this.owner = owner;
        this.environment = environment;
    }

    @Override
    public final void dialogClosed(final UserCase userCase) {
        owner.log.info("User make choise " + userCase);
        // When the input module is not an AbstractInputModule, an Ok answer does nothing further.
        if (userCase == UserCase.Ok) {

            if (environment.getInputModule() instanceof AbstractInputModule) {
                AbstractInputModule bim = (AbstractInputModule) environment.getInputModule();
                // The pack's commission wins; the menu item's commission is used only when the
                // pack has none.
                Commission comm = Session.getInstance().getPack().getCommission() != null ?
                        Session.getInstance().getPack().getCommission() : environment.getMenuItem().getCommission();
                owner.log.info("Go to payment module with environment: " + environment);
                Pack pack = Session.getInstance().getPack();
                pack.setCbc(null);



                // Reuses the first payment's data, so the pack must hold at least one payment;
                // sumScreen is read from the owner at the moment of the click.
                bim._startPayment(environment, owner.sumScreen,
                        Session.getInstance().getPack().getPayments().get(0).getData(),
                        null, pack.getService(), comm);
            }
        }
        else {
            owner.log.info("Goto main menu");
            owner.context.returnToMainMenu();
            Logger.getLogger("pay").info(LocalizedMessages.get("Module.finish", environment.getLocale()));
        }
    }
}
