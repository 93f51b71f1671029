/*
 * Ending step for coffee sales: it picks a localized result message for the finished payment,
 * shows it in a dialog, then reinitializes through the environment's reinit module. onEnding
 * chooses the message from the pack's cancel flag, unknown-result flag, change and payback type,
 * plus the dealer support contact and the payment system name. It then hands the message to
 * ThankYouDialogTask on the AWT event queue. Bonus drinks and payments with an applicable promo
 * skip the dialog and reinitialize at once. onEnding must run first, since it stores the
 * environment that the dialog task and hasApplicablePromo read.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.model.Drink;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.ending.EndingModuleBase;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.adv.Promo;

/**
 * Final module for the coffee machine
 *
 */
public final class ThankYouModule extends EndingModuleBase {
	
	private Logger logger = Logger.getLogger("pay");
	private Environment environment;
	
	
	public ThankYouModule(AppContext context) {
		super(context);
	}

	/**
	 * Shows the payment result message, or skips it for a bonus drink or an applicable promo
	 */
	@Override
	public final void onEnding(final Environment environment) {
		this.environment = environment;
		String message;
		Pack pack;
		Map<String, Object> data = Session.getInstance().getPack().getPayments().get(0).getData();
		// The bonus check comes before any outcome check, so a bonus drink skips the message even
		// for a cancelled or unknown payment.
		if (data.get("#coffee.bonus.drink") instanceof Drink) {
			logger.info("Skip ending module for bonus");
			environment.getReinitModule().reinit(environment);
			return;
		}		
		pack = Session.getInstance().getPack();
		String support = environment.getDealer().getSupport();
		String account =  environment.getPaymentSystem().getName();
		Locale locale = environment.getLocale();
		// Every message key gets this suffix when the first payment carries a drink. For example,
		// Provider.payment.complete becomes Provider.payment.complete.coffee.
		String suffix = "";
		if (Session.getInstance().getPack().getPayments().get(0).getData().get("#coffee.drink") instanceof Drink) {
			suffix = ".coffee";
		}
		
		if(pack.isCancel()) {
			logger.info("Платеж отменен пользователем");
			// A non-empty support contact selects the key that is formatted with it; otherwise the
			// .general key with no argument is used. Payback type 1 picks the plain cancel keys,
			// and any other value picks the .service ones.
			if(support!=null && !support.isEmpty()) {
				message = MessageFormat.format(LocalizedMessages.get((Session.getInstance().getPack().getPaybackType() == 1)? new StringBuilder("Provider.payment.cancel").append(suffix).toString() : new StringBuilder("Provider.payment.cancel.service").append(suffix).toString(), locale), support);
			} else {
				message = LocalizedMessages.get((Session.getInstance().getPack().getPaybackType() == 1)? new StringBuilder("Provider.payment.cancel.general").append(suffix).toString() : new StringBuilder("Provider.payment.cancel.service.general").append(suffix).toString(), locale);
			}
		} else if(pack.isUnknownProcessResult()) {
			// Non-empty change selects the .change variant of the keys; the support contact is
			// applied the same way as for a cancel.
			if(!pack.getSumResult().getChange().isEmpty()) {
				if(support!=null && !support.isEmpty()) {
					message = MessageFormat.format(LocalizedMessages.get(new StringBuilder("Provider.payment.unknown.change").append(suffix).toString(), locale), support);
				} else {
					message  = LocalizedMessages.get(new StringBuilder("Provider.payment.unknown.change.general").append(suffix).toString(), locale);
				}
			} else {
				if(support!=null && !support.isEmpty()) {
					message = MessageFormat.format(LocalizedMessages.get(new StringBuilder("Provider.payment.unknown").append(suffix).toString(), locale), support);
				} else {
					message = LocalizedMessages.get(new StringBuilder("Provider.payment.unknown.general").append(suffix).toString(), locale);
				}
			}
		} else {
			// The promo check is done only for a successful payment; an applicable promo skips the
			// message and reinitializes at once.
			if(this.hasApplicablePromo()) {
				logger.info("Skip ending module for bonus");
				environment.getReinitModule().reinit(environment);
				return;
			}
			// Here the payment system name plays the role the support contact plays above.
			// Example: with no change, a non-empty name and a drink in the data, the key is
			// Provider.payment.complete.coffee formatted with that name. With change and payback
			// type 1 it would be Provider.payment.complete.cbc.coffee.
			if(!pack.getSumResult().getChange().isEmpty()) {
				if(account!=null && !account.isEmpty()) {
					message = MessageFormat.format(LocalizedMessages.get((Session.getInstance().getPack().getPaybackType() == 1)? new StringBuilder("Provider.payment.complete.cbc").append(suffix).toString() : new StringBuilder("Provider.payment.complete.service").append(suffix).toString(), locale), account); 
				} else {
					message = LocalizedMessages.get((Session.getInstance().getPack().getPaybackType() == 1)? new StringBuilder("Provider.payment.complete.cbc.general").append(suffix).toString() : new StringBuilder("Provider.payment.complete.service.general").append(suffix).toString(), locale);
				}
			} else {
				if(account!=null && !account.isEmpty()) {
					message =  MessageFormat.format(LocalizedMessages.get(new StringBuilder("Provider.payment.complete").append(suffix).toString(), locale), account);
				} else {
					message = LocalizedMessages.get(new StringBuilder("Provider.payment.complete.general").append(suffix).toString(), locale); 
				}
			}
		}
		// The dialog is built and shown on the AWT event dispatch thread.
		EventQueue.invokeLater(new ThankYouDialogTask(message));
	}	
	
	final class ThankYouDialogTask implements Runnable {		
		
		private String message;
		
		public ThankYouDialogTask(String message) {			
			this.message = message;
		}
		
		@Override
		public final void run() {
			logger.info("Show a grateful dialog");
			Map<String, Object> data = Session.getInstance().getPack().getPayments().get(0).getData();
			// A drink payment gets a Custom dialog and any other payment an Info dialog; both
			// reinitialize when closed.
			if (data.get("#coffee.drink") instanceof Drink) {
				DialogScreen dialog = ComponentFactory.getInstance().createCompleteDialog(DialogType.Custom, message, 10, DC.cases(1, environment.getLocale()), UserCase.Ok);				
				dialog.addListener(new DialogListener() {
					@Override
					public final void dialogClosed(UserCase userCase) {
						logger.info("Dialog closed");					
						environment.getReinitModule().reinit(environment);
					}
				});				
				context.showDialog(dialog);
				return;
			}
			DialogScreen dialog = ComponentFactory.getInstance().createCompleteDialog(DialogType.Info, message, 10, DC.cases(1, environment.getLocale()), UserCase.Ok);				
			dialog.addListener(new DialogListener() {
				@Override
				public final void dialogClosed(UserCase userCase) {
					logger.info("Dialog closed");					
					environment.getReinitModule().reinit(environment);
				}
			});
			context.showDialog(dialog);		
		}
	}
	
	private boolean hasApplicablePromo() {
		// The sum checked against promos is getOutProv when it is present and non-empty, else
		// getOut. The loop stops at the first promo that CoffeeBonusPresenter accepts for that
		// sum, the current date and the pack's service id and code. With no promos the result is
		// false.
		Sum sum = Session.getInstance().getPack().getSumResult().getOutProv()!=null && !Session.getInstance().getPack().getSumResult().getOutProv().isEmpty()
				? Session.getInstance().getPack().getSumResult().getOutProv()
				: Session.getInstance().getPack().getSumResult().getOut();
		Date date = new Date();
		Promo[] promos = environment.getPromos();
		for (Promo promo:promos) {
			if (CoffeeBonusPresenter.isPromoApplicable(promo, sum, date, 
					Session.getInstance().getPack().getService().getId(), Session.getInstance().getPack().getService().getCode(), logger)) {
				return true;
			}
		}
		return false;
	}
	
	
}
