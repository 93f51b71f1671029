/*
 * Payment processing step that has the coffee machine prepare the drink stored on the first
 * payment, and only then continues the normal processing chain. runProcessing queues a
 * PrepareDrinkTask on a CoffeeWaitContext. That task prepares the drink and returns a fresh
 * status, and the onComplete it inherits from CoffeeStatusTask calls the listener built here. On
 * success a sound plays and the superclass processing continues. Any failure goes to
 * handleProcessingError, which either shows an error dialog leading to the main menu or resets the
 * payment and continues.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.Drink;

import i18n.LocalizedMessages;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.processing.PaymentProcessingModule;
import ru.torteza.sound.SoundPlayer;

/**
 * payment module, which provide charging and control  prepare drink (coffe) process
 *
 */
public final class NtsCoffeeProcessingModule extends PaymentProcessingModule {
	
	private Drink drink;
	
	private static String drinkDataKey = "#coffee.drink";
	
	private Locale locale;

	private CoffeeWaitContext taskExecutor; 
	
	public NtsCoffeeProcessingModule(AppContext context) {
		super(context);
		this.taskExecutor = new CoffeeWaitContext(context, "coffee-final");
	}
	
	@Override
	protected final void runProcessing(final Environment env) {		
		// Stored before the task is built, because PrepareDrinkTask passes this field to its
		// superclass constructor.
		locale = env.getLocale();
		try {
			// the drink is prepared only for a not cancelled payment of type 0
			if (Session.getInstance().getPack().isCancel() || Session.getInstance().getPack().getPaymentType() != 0 ) {
				log.info("No need to prepare drink ");
				super.runProcessing(env);
				return;
			}	
			Payment payment = Session.getInstance().getPack().getPayments().get(0);
			// If the payment data has no entry under this key, drink becomes null and is passed to
			// prepareDrink as it is. A value of another type throws ClassCastException, which the
			// catch below routes to handleProcessingError.
			this.drink = (Drink) payment.getData().get(drinkDataKey);
			CoffeeTaskListener actionListener = new CoffeeTaskListener() {
				@Override
				public final void onDone() {
					SoundPlayer.getInstance().play("done_thanks.mp3");
					NtsCoffeeProcessingModule.super.runProcessing(env);
				}
				@Override
				public final void onFailed(Object error) {
					handleProcessingError(error, env);
				}
	    	};
			String message = LocalizedMessages.get("Module.processing.coffee.making.wait", env.getLocale());
			this.taskExecutor.getChequeContext().execute(new PrepareDrinkTask(actionListener, message));
		} catch (Exception e) {
			handleProcessingError(e, env);
		}
	}
	
	private void handleProcessingError(Object e, final Environment env) {
		String paymentModuleName = null;
		// The payment module name is read only when every link in the menu item chain is present
		// and the name is non-empty; otherwise it stays null and the else branch runs.
		if (env.getMenuItem() != null && env.getMenuItem().getService() != null 
				&& env.getMenuItem().getService().getModules() != null && env.getMenuItem().getService().getModules().getPayment() != null 
				&& !env.getMenuItem().getService().getModules().getPayment().isEmpty()) {
			paymentModuleName = env.getMenuItem().getService().getModules().getPayment();
		}
		if ("cashless-auto".equals(paymentModuleName)) {	
			DialogScreen dialog = ComponentFactory.getInstance().createCompleteDialog(DialogType.Custom, LocalizedMessages.get("Module.present.coffee.take.error", env.getLocale()), 15, DC.cases(1, env.getLocale()), UserCase.Ok); 
			// For the cashless-auto module the payment is not reset. Instead the current keeper is
			// cleared, and closing the dialog returns to the main menu rather than continuing
			// processing.
			Session.getInstance().setCurrentKeeper(null);
			dialog.addListener(new GoToMainMenuListener());
			this.context.showDialog(dialog);
		} else {
			PaymentHelper.resetPayment(Session.getInstance().getPack());
			ProblemNotifier.notifyProblem("Error in NtsCoffeeProcessingModule: " + e);
			super.runProcessing(env);
		}
	}
	
	final class PrepareDrinkTask extends CoffeeStatusTask {

		private NtsCoffeeProcessingModule module;		
	    
	    public PrepareDrinkTask(CoffeeTaskListener al, String m) {
	       super(al, m, null, locale);
	       this.module = NtsCoffeeProcessingModule.this;
	    }	    

		@Override
		public final Object execute() {
			Object object;
    		try {    			
				SoundPlayer.getInstance().play("preparing_drink.mp3");
				CoffeeMachine.getDefaultInstance().prepareDrink(module.drink);				
				object =  CoffeeMachine.getDefaultInstance().getStatus();
				
			} catch (Exception e) {
				object = e;
			}
			return object;
		}	    
	}
	
	final class GoToMainMenuListener implements DialogListener {
		private NtsCoffeeProcessingModule module;		
		
		private GoToMainMenuListener() {
			this.module = NtsCoffeeProcessingModule.this;
		}
		
		@Override
		public final void dialogClosed(UserCase userCase) {	
			this.module.log.info("Goto main menu");
			this.module.context.returnToMainMenu();
			Logger.getLogger("pay").info(LocalizedMessages.get("Module.finish", this.module.locale));
		}		
	}
}
