/*
 * Handles actions from the drink selection screen. On "next", an available drink gets the chosen
 * sugar level and is prepared by PrepareDrinkTask, run through the cheque context of a
 * CoffeeWaitContext. The listener either records the service drink and shows a success dialog or
 * shows an error dialog, and both dialogs restore the parent when closed. An unavailable drink
 * gets a warning dialog whose closing runs the cancel listener. "prev" and "exit" restore the
 * parent; any other action runs the cancel listener.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.Drink;

import i18n.LocalizedMessages;

import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.Restorable;
import ru.torteza.sound.SoundPlayer;

public final class DrinkSelectionScreen extends ScreenAdapter {

    private Restorable parent;
    private AppContext context;
    private Locale locale;
    private Logger log;
    private String userName;
    private String userLogin;
    private CoffeeWaitContext finalStep;

    public DrinkSelectionScreen(Restorable parent, AppContext context, Locale locale, String userName, String userLogin) {
        this.parent = parent;
        this.context = context;
        this.locale = locale;
        this.userName = userName;
        this.userLogin = userLogin;
        // Created once per screen; its cheque context runs every preparation started from this
        // screen.
        this.finalStep = new CoffeeWaitContext(context, "coffee-final");
        this.log = Logger.getLogger("pay");
    }

    @Override
    public final void onAction(String action, Map<String, Object> data, final Runnable cancelListener) {
        log.info("Data: " + data);
        if (ActionType.isNext(action)) {
            // The action data must hold a Drink under "#coffee.drink" and an InputElement under
            // "sugar" whose value is an integer; otherwise the cast or parseInt throws.
            final Drink drink = (Drink) data.get("#coffee.drink");
            if (drink.isAvailable()) {
                final int sugar = Integer.parseInt(((InputElement)data.get("sugar")).getValue());
                // Sugar is set on the Drink before the task runs, so prepareDrink receives it.
                drink.setSugar(sugar);
                CoffeeTaskListener actionListener = new CoffeeTaskListener() {

				@Override
				public final void onDone() {
                        // The service drink is recorded only on success, with the drink name and
                        // the sugar level that was parsed.
                        CoffeeUtils.processServiceDrink(context, userName, userLogin,drink.getNameDrink(), sugar);
                        SoundPlayer.getInstance().play("done_thanks.mp3");
                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Custom, LocalizedMessages.get("Module.input.coffee.message.make-drink-success", locale),
                            10, DC.cases(8), UserCase.Ok
                        );
                        // Closing the success dialog returns the user to the parent.
                        dialog.addListener(new RestoreOnCloseListener());
                        context.showDialog(dialog);
                    }

                    @Override
                    public final void onFailed(Object object) {
                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Custom, LocalizedMessages.get("Module.input.coffee.message.make-drink-error", locale),
                            10, DC.cases(8), UserCase.Ok
                        );
                        dialog.addListener(new RestoreOnCloseListener());
                        context.showDialog(dialog);
                    }
                };
                Logger.getLogger("pay");
                // The localized wait message is passed to the task along with the drink and the
                // listener.
                finalStep.getChequeContext().execute(new PrepareDrinkTask(actionListener,
                    LocalizedMessages.get("Module.processing.coffee.making.wait", locale), drink)
                );
            } else {
                log.info("Show warning screen.");
                log.info(drink.getNameDrink() + " is not available for prepare");
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Custom, LocalizedMessages.get("Module.input.coffee.drink.available.false", locale), 3,
                    DC.cases(8, locale), UserCase.Ok
                );
                // Closing the warning hands control back through the cancel listener instead of
                // restoring the parent.
                dialog.addListener(new DialogListener() {

                    @Override
                    public void dialogClosed(UserCase how) {
                        PaymentHelper.runIfPresent(cancelListener);
                    }
                });
                context.showDialog(dialog);
            }
        } else if (ActionType.isPrev(action) || ActionType.isExit(action)) {
            // Both "prev" and "exit" restore the parent; the cancel listener is not run on this
            // path.
            parent.restore();
        } else {
            PaymentHelper.runIfPresent(cancelListener);
        }
    }

	/**
	 * Inner task that plays the preparing sound, asks the default machine to prepare the drink,
	 * and returns the machine status read afterwards. Any exception is returned as the result
	 * instead of thrown.
	 */
	final class PrepareDrinkTask extends CoffeeStatusTask {
		private Drink drink;

		public PrepareDrinkTask(CoffeeTaskListener actionListener, String message, Drink drink) {
			// The third argument is passed as null, and the locale is the enclosing screen's
			// locale, since this is a non-static inner class.
			super(actionListener, message, null, locale);
			this.drink = drink;
		}

		@Override
		public final Object execute() {
			try {
				SoundPlayer.getInstance().play("preparing_drink.mp3");
				CoffeeMachine.getDefaultInstance().prepareDrink(drink);
				return CoffeeMachine.getDefaultInstance().getStatus();
			} catch (Exception ex) {
				return ex;
			}
		}
	}
    
    /**
     * Shared by the success and error dialogs so that closing either one restores the parent.
     */
    final class RestoreOnCloseListener implements DialogListener {

        @Override
        public final void dialogClosed(UserCase uCase) {
            parent.restore();
        }
    }
}
