/*
 * Before a payment pack goes to the base payment processing, asks the server for the credit option
 * of the first payment's contract and stores that option, and the user's answers, in that
 * payment's data. runProcessing skips the request for cancelled packs or packs whose payment type
 * is not 0. Otherwise it runs a CreditOptionRequestTask through the cheque context, whose execute
 * sends the request and whose onComplete reads the answer. Depending on the option, base
 * processing runs at once or after one or two question dialogs. Errors end in an error dialog
 * whose closing cancels the pack and starts the payout module.
 */
package ru.torteza.module.processing;

import i18n.LocalizedMessages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task2;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.advanced.actions.request.ConnectorException;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.module.PackPayments;
import ru.torteza.module.input.Environment;
import ru.torteza.service.comission.SumResult;

/**
 * 
 * Processing module that asks the server for the credit option of the contract
 * before the payment is processed
 * 
 * @see PaymentProcessingModule
 *
 */
public final class CreditOptionProcessingModule extends PaymentProcessingModule {
	/**
	 * Shared by the outer class and the inner task and its dialog listeners; writes to the "pay"
	 * logger category.
	 */
	Logger logger = Logger.getLogger("pay");
	
	/**
	 * @see PaymentProcessingModule#PaymentProcessingModule(AppContext)
	 */
    public CreditOptionProcessingModule(AppContext context) {
        super(context);
    }

	@Override
	protected final void runProcessing (final Environment environment) {
		PackPayments.logPack("Acme Lender pack", Session.getInstance().getPack());
		try {
	        Pack pack = Session.getInstance().getPack();
			// Only a live pack of payment type 0 needs the credit-option request; every other pack
			// goes straight to base processing.
			if (pack.isCancel() || pack.getPaymentType() != 0) {
	        	logger.info("No need to process payment in bank");
	        	processBase(environment);
	        	return;
	        }
	        // Processing continues from the task's completion handler and its dialogs, so nothing
	        // more happens here after the task is handed over.
	        context.getChequeContext().execute(new CreditOptionRequestTask(environment));
	        return;
		} catch (Exception e) {
			// An exception here cancels and pays out the pack at once, with no error dialog for
			// the user.
			logger.error(e, e);
			cancelPack(Session.getInstance().getPack());
			ProblemNotifier.notifyProblem("Error in ExbankProcessingModule: " + e.getMessage());
			environment.getPayoutModule().start(environment);
		}
	}
	
	/**
	 * Turns the pack into a full refund: all cash and cashless input becomes change, and
	 * commission and both outgoing sums become empty. For example, cash 100 plus cashless 0 gives
	 * change 100 and out 0. The cbc value is cleared, payment sums are reset and the pack is
	 * flagged as cancelled.
	 */
	private void cancelPack(Pack pack) {
		logger.info("Cancel pack");
		SumResult sumResult = pack.getSumResult();
        sumResult.setChange(sumResult.getCash().add(sumResult.getCashLess()));
        sumResult.setCommission(new Sum());
        sumResult.setOut(new Sum());
        sumResult.setOutProv(new Sum());
        pack.setCbc(null);
        PackPayments.resetPaymentSums(pack);
        pack.setSumResult(sumResult);
        pack.setCancel(true);
	}
	
	/**
	 * This method processes the pack via the base PaymentProcessingModule processing
	 * @param environment
	 */
	private void processBase(Environment environment) {
		// Gives the inner task and the dialog listeners a way to reach the inherited processing,
		// since runProcessing itself is overridden here.
		super.runProcessing(environment);
	}

	/**
	 * This class is responsible for execution and processing of request to server 
	 * 
	 */
	final class CreditOptionRequestTask implements Task2 {
		/**
		 * Kept so onComplete and the dialog listeners can reach the locale, payout module and base
		 * processing after execute returns.
		 */
		Environment environment;
		
		public CreditOptionRequestTask(Environment enviroment) {
			super();
			this.environment = enviroment;
		}

		@Override
		public final Object execute() {
			// The request carries two parameters: id1 holds the contract-no element of the first
			// payment, and sum holds the provider outgoing sum as text.
			Map<String, InputElement> form = new HashMap<String, InputElement>();
			String out = String.valueOf(Session.getInstance().getPack().getSumResult().getOutProv().getSum());
			InputElement element = StoreHelper.getElement("contract-no",Session.getInstance().getPack().getPayments().get(0).getData());
			form.put("id1", element);
			form.put("sum", new InputElement("sum", "sum", out));
			RequestData rd = new RequestData();
			rd.setFunction("get-cred-option");
			// The service id is cast to short, so only ids up to 32767 keep their value.
			rd.setIdService((short) Session.getInstance().getPack().getService().getId());
			rd.setParamsIe(form);
			// The provider id is sent only when the service has a provider; otherwise the request
			// goes without it.
			if (Session.getInstance().getPack().getService().getProvider() != null) {
				rd.setIdProvider(Session.getInstance().getPack().getService().getProvider().getId());
			}
				logger.info("Выполняю advanced запрос, параметры: " + rd);
				// A ConnectorException is returned rather than thrown, so onComplete receives it
				// and shows the exception dialog. Other exceptions leave execute.
				try {
					return context.getClientInterface().request(rd);
				} catch (ConnectorException ex) {
					return ex;
				}
		}

		@Override
		public final void onComplete(Object object) {
			logger.info("Получен ответ: " + object);
			// A returned exception gets its own message; the error dialog then cancels the pack
			// and pays it out.
			if (object instanceof Exception) {
				showError((Exception) object, LocalizedMessages.get("Module.processing.exbank.dialog.exception", this.environment.getLocale()), environment);
				return;
			}
			@SuppressWarnings("unchecked")
			Response<Data> resp = (Response<Data>) object;
			// Any non-zero server or service error code is treated as a failed request.
			if (resp.getServerError() != 0 || resp.getServiceError() != 0) {
				
				showError(null, LocalizedMessages.get("Module.processing.exbank.dialog.error", this.environment.getLocale()), environment);
				return;
			}
			String credOption = null;
			// A response with no data or no elements leaves credOption null and ends in the error
			// below.
			if (resp.getData() != null && resp.getData().getElements() != null) {
				List<InputElement> ie = resp.getData().getElements();
				credOption = findElementValue("cred-option", ie);
			}
			if (credOption == null) {
				logger.debug("cred-option not find in response");
				showError(null, LocalizedMessages.get("Module.processing.exbank.dialog.error.other", this.environment.getLocale()), environment);
				return;
			}
			logger.debug("cred-option value: " + credOption);
			// The option is stored before branching, so it is in the payment data on every path,
			// including the default error.
			Session.getInstance().getPack().getPayments().get(0).getData().put("cred-option", new InputElement("cred-option","cred-option", credOption, credOption, credOption, 0));
			DialogScreen dialog = null;
			// The option must be numeric: parseInt throws NumberFormatException for other text
			// instead of reaching the default branch.
			switch (Integer.parseInt(credOption)) {
				
			// Option 1 asks nothing: cred-prep and use-acc are both set to "0" and base processing
			// runs at once.
			case 1 : Session.getInstance().getPack().getPayments().get(0).getData().put("cred-prep", new InputElement("cred-prep","cred-prep", "0", "0", "0", 0)); 
					Session.getInstance().getPack().getPayments().get(0).getData().put("use-acc", new InputElement("use-acc", "use-acc","0", "0", "0", 0));
					processBase(environment); 
					break;			
			// Option 2 fixes use-acc at "0" and asks only the cred-prep question; base processing
			// starts when that dialog closes.
			case 2 : Session.getInstance().getPack().getPayments().get(0).getData().put("use-acc", new InputElement("use-acc", "use-acc", "0", "0", "0", 0));
					 dialog = createChoiceDialog(LocalizedMessages.get("Module.processing.exbank.dialog.message.credoption.2", environment.getLocale()), "cred-prep", null, null);
					 context.showDialog(dialog); 
					 break;
			// Options 3 and 4 ask two questions in turn, answering cred-prep first and use-acc
			// second.
			case 3 : dialog = createChoiceDialog(LocalizedMessages.get("Module.processing.exbank.dialog.message.credoption.3.1", environment.getLocale()), "cred-prep", LocalizedMessages.get("Module.processing.exbank.dialog.message.credoption.3.2"), "use-acc"); 
				 	 context.showDialog(dialog); 
					 break;
			case 4 : dialog = createChoiceDialog(LocalizedMessages.get("Module.processing.exbank.dialog.message.credoption.4.1", environment.getLocale()), "cred-prep", LocalizedMessages.get("Module.processing.exbank.dialog.message.credoption.4.2"), "use-acc"); 
				 	 context.showDialog(dialog); 
					 break;
			// Any other number counts as an invalid answer and cancels the pack through the error
			// dialog.
			default : 
					logger.info("Wrong cred-option value");
					showError(null, LocalizedMessages.get("Module.processing.exbank.dialog.error.other", this.environment.getLocale()), environment);
			}	
			}
			

		/**
		 * find field
		 * @param key input element key
		 * @param inputElements
		 * @return value or null (if element not found)
		 */
		private static String findElementValue(String key, List<InputElement> inputElements) {
			// Linear search; the first element with the key wins, and a missing key gives null.
			for (InputElement e : inputElements) {
				if (e.getKey().equals(key)) {
					return e.getValue();
				}
			}
			return null;
		}

		@Override
		public final String getTitle() {
			// Title shown while the request task is waiting.
			return LocalizedMessages.get("Request.wait", this.environment.getLocale());
		}
		
		/**
		 * creates question DialogScreen; the answer is stored in the payment data
		 * @param message1 the message to show
		 * @param option data key for the answer to the first message
		 * @param message2 optional second message
		 * @param option2 data key for the answer to the second message
		 */
		private DialogScreen createChoiceDialog (String message1, final String option, final String message2, final String option2) {
			// The first payment's data map is captured once; the listeners write the answers into
			// it when the dialogs close.
			final Map<String, Object> data = Session.getInstance().getPack().getPayments().get(0).getData();
			final DialogScreen dialog = ComponentFactory.getInstance().
				createDialog(DialogType.Question, message1, 20, DC.cases(24), UserCase.Ok);
			dialog.addListener(new DialogListener(){

				@Override
				public void dialogClosed(UserCase userCase) {
					logger.info("User make choise " + userCase);
					// Cancel stores "1" and any other case stores "0". For example, pressing
					// Cancel on the first question gives cred-prep "1".
					if (userCase == UserCase.Cancel){
						data.put(option, new InputElement(option,option, "1", "1", "1", 0));
					} else{
						data.put(option, new InputElement(option,option, "0", "0", "0", 0));
						
					}
					// The second question reuses the same dialog object, initialised again with a
					// new listener and shown again. Base processing then runs only after the
					// second answer.
					if (message2 != null && option2 != null) {
						dialog.init(message2, 20, DC.cases(24), UserCase.Ok);
						dialog.addListener(new DialogListener(){

							@Override
							public void dialogClosed(UserCase userCase) {
								if (userCase == UserCase.Cancel){
									data.put(option2, new InputElement(option2,option2, "1", "1", "1", 0));
								} else {
									data.put(option2, new InputElement(option2,option2, "0", "0", "0", 0));
									}
								processBase(environment);
								}

							});
						context.showDialog(dialog);
					} else {
						// With one question, base processing starts right after its answer is
						// stored.
						processBase(environment);
					}

					}
				});
			return dialog;
		}
	}
	
	/**
	 * Logs the error and shows it to the client; when the dialog is closed
	 * the pack is cancelled and paid out
	 * @param ex exception
	 * @param message the message to show
	 */
	private void showError(Exception ex, String message, final Environment environment) {
		// Without an exception only the message is logged; with one, its stack trace is logged
		// too.
		if (ex == null) {
			logger.error("Ошибка при advanced запросе: " + message);
		} else {
			logger.error("Исключение при advanced запросе: " + message, ex);
		}
		logger.info("Show dialog with message: " + message);
		DialogScreen dialog = ComponentFactory.getInstance()
				.createDialog(DialogType.Error, message, 10, DC.cases(1), UserCase.Ok);
		// Cancelling and paying out happen when the error dialog closes, whatever case closed it.
		dialog.addListener(new DialogListener() {

			@Override
			public final void dialogClosed(UserCase userCase) {
				cancelPack(Session.getInstance().getPack());
				environment.getPayoutModule().start(environment);
			}
		});
		context.showDialog(dialog);
	}


}
