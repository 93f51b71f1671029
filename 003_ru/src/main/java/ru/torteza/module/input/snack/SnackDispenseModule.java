/*
 * Processing step that dispenses the purchased snack before the inherited payment processing runs.
 * runProcessing checks the session pack. For a pack that is not cancelled and has payment type 0,
 * it takes the snack from the first payment's data and runs a DispenseTask through the
 * "snack-final" wrapper, then returns. DispenseCallback later either continues the inherited
 * processing or routes the result to handleError. Any other pack goes straight to the inherited
 * processing. handleError returns to the main menu for the "cashless-auto" payment module;
 * otherwise it resets the payment, reports the problem and continues processing.
 */
package ru.torteza.module.input.snack;

import i18n.LocalizedMessages;

import java.util.Locale;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.processing.PaymentProcessingModule;

import snack.machine.api.SnackMachine;
import snack.machine.model.Snack;

/**
 * Модуль выдачи снэка (при покупке)
 */
public final class SnackDispenseModule extends PaymentProcessingModule {

	private ContextWrapper processing;
	/**
	 * Must be set by runProcessing before the task runs, because DispenseTask.execute reads its id
	 * and count to dispense.
	 */
	private Snack selectedSnack;
	private static String snackDataKey = "#snack.product";
	/**
	 * Package-private so DispenseCallback can localize its error; refreshed from the environment
	 * on every runProcessing call.
	 */
	Locale locale;

	public SnackDispenseModule(AppContext context) {
		super(context);
		processing = new ContextWrapper(context, "snack-final");
	}

	@Override
	protected void runProcessing(Environment environment) {
		this.locale = environment.getLocale();
		try {
			if(!Session.getInstance().getPack().isCancel()) {
				if(Session.getInstance().getPack().getPaymentType() == 0) {
					Payment payment = Session.getInstance().getPack().getPayments().get(0);
					selectedSnack = (Snack) payment.getData().get("#snack.product");
					ResultListener actionListener = new DispenseCallback(this, environment);
					// The return skips the inherited processing for now; DispenseCallback resumes
					// it once the dispense finishes.
					processing.getChequeContext().execute(new DispenseTask(actionListener, LocalizedMessages.get("Module.processing.snack.dispense.wait", locale), locale));
					return;
				}
			}
			log.info("No need to dispense snack");
			super.runProcessing(environment);
		} catch (Exception ex) {
			// Exceptions from reading the pack, such as no first payment or a value that is not a
			// Snack, take the same error path as a failed dispense.
			handleError(ex, environment);
			return;
		}
	}

	/**
	 * Continues with the inherited processing, skipping the snack dispense step.
	 */
	void continueProcessing(Environment environment) {
		super.runProcessing(environment);
	}

	void handleDispenseError(Object obj, Environment env) {
		handleError(obj, env);
	}
	
	private void handleError(Object obj, Environment env) {
		String paymentModuleName = null;
		// Each link is checked for null, and an empty name is treated the same as a missing one.
		if (env.getMenuItem() != null && env.getMenuItem().getService() != null &&
				env.getMenuItem().getService().getModules() != null &&
				env.getMenuItem().getService().getModules().getPayment() != null &&
				!env.getMenuItem().getService().getModules().getPayment().isEmpty()) {
			paymentModuleName = env.getMenuItem().getService().getModules().getPayment();
		}
		boolean isCashlessAuto = "cashless-auto".equals(paymentModuleName);
		// With "cashless-auto" the sale is dropped by returning to the main menu, and no inherited
		// processing follows.
		if (isCashlessAuto) {
			log.info("Cancel pay: paymentModuleName = " + paymentModuleName);
			log.info("Go to main menu");
			context.returnToMainMenu();
			log.info(LocalizedMessages.get("Module.finish", locale));
		} else {
			PaymentHelper.resetPayment(Session.getInstance().getPack());
			ProblemNotifier.notifyProblem("Error in NtsSnackProcessingModule: " + obj);
			Environment environment = env;
			// Even after an error, inherited processing still runs, after the payment has been
			// reset.
			super.runProcessing(environment);
		}
	}

	final class DispenseTask extends MachineStatusTask {

		public DispenseTask(ResultListener actionListener, String sendingRequest, Locale locale) {
			super(actionListener, sendingRequest, locale);
		}

		@Override
		public Object execute() {
			Object object = null;
			try {
				// A null selectedSnack or a machine failure throws here. The exception is returned
				// as the task's result instead of being thrown.
				object = SnackMachine.getDefaultInstance().dispenseSnack(selectedSnack.getId(), selectedSnack.getCountToDispense());
			} 
			catch (Exception ex) {
				object = ex;
			}
			return object;
		}
	}

	/**
	 * The application context, for the dispense callback's dialog.
	 */
	AppContext getContext() {
		return context;
	}
}
