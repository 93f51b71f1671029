/*
 * Runs a cash top-up payment. runPayment resolves the service, commission and limits from the
 * session pack and menu item, shows the sum screen and enables cash acceptance through the shared
 * CashManager. Sum-screen actions (next, exit, previous, cashback card) and cancel requests first
 * disable the devices and inspect the keeper that comes back. Each then either re-enables
 * acceptance with that keeper, executes the intent, or hands the keeper to processPayment, which
 * writes the sums into the pack and starts payout. Dialogs are built on the AWT event queue.
 */
package ru.torteza.module.input.ntspay;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.action.ContextAction;
import ru.torteza.action.RestoreAction;
import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task2;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.control.CashManager;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.cbc.BasePinCodeScreen;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.hardware.device.cashin.ValidatorRegistry;
import ru.torteza.module.PackPayments;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.payment.BasePaymentModule;
import ru.torteza.module.payment.PaymentCalculator;
import ru.torteza.module.payment.PaymentSchemas;
import ru.torteza.module.payment.SumScreenPresenter;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.sound.SoundPlayer;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.connector.ConnectorException;

/**
 * Модуль пополнения - принимает купюры, выдает сдачу
 */
public final class PaymentModule extends BasePaymentModule {
	
	/**
	 * Created once per module instance and reused for every cashback-card request; init is called
	 * with the current locale before each display.
	 */
	private BasePinCodeScreen pinCodeScreen = (BasePinCodeScreen) ComponentFactory.getInstance().createDialogPanel("cbc");   
	/**
	 * One shared instance is given to both the sum screen and the presenter, so every action from
	 * either ends up in SumScreenListener.onAction.
	 */
	private ScreenListener screenListener = new SumScreenListener();
	Logger logger = Logger.getLogger("pay");
	/**
	 * Holds the cancel callback that came with the most recent sum-screen action. It is run
	 * whenever a flow returns the user to cash input, and it stays null until the first action
	 * arrives.
	 */
	Runnable cancelListener;
	/** Контроллер экрана выбора суммы */
	private SumScreenPresenter paymentController;
	/** Калькулятор сумм */
	private PaymentCalculator sumCalculator;
	/** Сохранненое состояние банкоприемника при активации CBC на время показа ПИН-кода */
	private Keeper keeper;
	
	/**
	 * Input limit passed to CashManager.enable and used as the cap for card activation. It falls
	 * back to the service maximum when the service input maximum is null or empty.
	 */
	private Sum maxInputSum;
	/**
	 * The pack maximum takes precedence over the service maximum. The result is passed to
	 * PaymentCalculator.
	 */
	private Sum maxPaymentSum;
	private ServiceLimit serviceLimit;
	/**
	 * Null until runPayment resolves it, which is why getInactivityTimeout checks it.
	 */
	private Service service;
	
	/**
	 * Создает модуль пополнения
	 * @param context контекст модуля
	 */
	public PaymentModule(AppContext context) {
		super(context);
	}
	
	@Override
	public final int getInactivityTimeout() {
		// The service auto-process value is used only when it lies between 20 and 120 inclusive
		// and the live keeper already yields enough output. For example, 60 with enough cash gives
		// 60, while 150 or too little cash falls back to the base timeout.
		if (service != null
				&& sumCalculator != null
				&& service.getAutoProcessDueToInactivity() != null
				&& service.getAutoProcessDueToInactivity() >= 20
				&& service.getAutoProcessDueToInactivity() <= 120 
				&& sumCalculator.isOutEnough(sumCalculator.calculate(CashManager.getInstance().getKeeper()))
				) {
			return service.getAutoProcessDueToInactivity();
		}
		return super.getInactivityTimeout();
	}
	
	@Override
	public final void runPayment(final Environment environment, final CommonSumScreen sumScreen, KeeperListener observer) {
		Session.getInstance().setCorrectPack(Session.getInstance().getPack());
		this.environment = environment;
		context.addModuleListener(this);
		// Drops any keeper saved by an earlier cashback-card flow.
		keeper = null;
		
		logger.info("Open payment module");
		
		Pack pack = Session.getInstance().getPack();
		
		PackPayments.logPack("Payment pack", pack);
		
		MenuItem mi = environment.getMenuItem();
		
		// Values on the pack override those of the menu item, for the service here and for the
		// commission on the next line.
		service = pack.getService() == null ? mi.getService() : pack.getService();
		
		Commission commission = pack.getCommission() == null ? mi.getCommission() : pack.getCommission();
		Sum min = service.getMinSum();
		//если сумма платежа задана
		maxPaymentSum = pack.getMaxSum() != null ? pack.getMaxSum() : service.getMaxSum();
		maxInputSum = service.getMaxInputSum();
		if (maxInputSum == null || maxInputSum.isEmpty()) {
			maxInputSum = service.getMaxSum();
		}
		Sum opr = pack.getOperationSum();
		
		// An empty Sum replaces a missing minimum, so the later equals and isEmpty calls have a
		// value to work on.
		if (min == null) {
			min = new Sum();
		}
		logger.info("min sum=" + min + ", max=" + maxInputSum + ", max payment sum=" + maxPaymentSum + ",max input sum="
				+ service.getMaxInputSum() + ", operation sum=" + opr);
		// An operation sum below the minimum lowers the minimum. For example, min 100 and
		// operation 50 give min 50.
		if (min != null && opr != null && opr.compareTo(min) < 0) {
			logger.info("Fix min sum to=" + opr);
			min = opr;
		}
		
		/** Требуемая для приема первой купюры сумма */
		Sum requireSum = null;
		
		/** Если есть сумма операции - сумма к зачислению */
		if (opr != null && !opr.isEmpty()) {
			// The three blocks are tried in order, and each runs only while requireSum is still
			// null. An operation sum plus trade commission wins and is not rounded. Otherwise a
			// fixed amount (min equal to max input) or the minimum is used, and both get
			// commission added and are rounded to a banknote.
			requireSum = CommissionCalculator.calcTradeCommission(opr, commission, service.getCommission(), environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee());
		}
		/** Если сумма сумма приема не задана и минимум = максимуму */
		if (requireSum == null && min.equals(maxInputSum)) {
			requireSum = min;
			//все равно вычислим комиссию
			requireSum = CommissionCalculator.calcTradeCommission(requireSum, commission, service.getCommission(), environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee());
			requireSum = roundToNominal(requireSum);
		}
		/** Если сумма сумма приема не задана, но есть минимум приема */
		if (requireSum == null && min != null && !min.isEmpty()) {
			requireSum = min;
			//все равно вычислим комиссию
			requireSum = CommissionCalculator.calcTradeCommission(requireSum, commission, service.getCommission(), environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee());
			requireSum = roundToNominal(requireSum);
		}
		if (requireSum != null) {
			logger.info("Required sum: " + requireSum);
		}
		
		sumScreen.setListener(screenListener);
		context.showScreen(new KeyboardFocusContentScreen(sumScreen));
	
		sumCalculator = new PaymentCalculator(service, commission, min, maxPaymentSum, opr, environment.getDateOfStartPayment(), null, mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
		
		// The presenter is given the pack's own min and max, not the adjusted min. It is also the
		// callback passed to CashManager.enable.
		paymentController = new SumScreenPresenter(context, environment.getLocale(), sumScreen, requireSum, pack.getMinSum(), pack.getMaxSum(), 
				service, sumCalculator, service.isAutoFinishPayment(),this.screenListener, pack.isAllowReturn());

		//включить устройства приема
		enableCashManager(Session.getInstance().getCurrentKeeper());
		
		SoundPlayer.getInstance().play("pay_data.mp3");
	}
	
	@Override
	public final void cancel(Action2 intent) {
		handleCancelRequest(intent);
	}
		
	/**
	 * Enables acceptance capped by maxInputSum, with the notes and coins allowed by the
	 * environment and paymentController as the callback. It depends on runPayment having set
	 * environment and paymentController first. It is called after every declined action so that
	 * acceptance resumes from the given keeper.
	 */
	private void enableCashManager(Keeper parent) {
		
		if (parent != null) {
			logger.info("Enable cash manager with keeper: " + parent);
		}
		
		CashManager cashManager = CashManager.getInstance();
		if (parent != null) {
			parent.getCashBackCards().isEmpty();
		}
		cashManager.enable(parent, maxInputSum, environment.getAllowedNotes(), environment.getAllowedCoins(), 
				paymentController, 65535, false);

	}
	
	/**
	 * Chooses one of three outcomes: execute the intent, put the user back into cash input, or
	 * call processPayment. Each branch disables the devices first and then works with the keeper
	 * returned by disable.
	 */
	private void handleCancelRequest(Action2 intent) {
		logger.info("Cancel was requested on payment module");
		
		// запрос состояния из кеш-менеджера, а не из сессии
		Keeper current = CashManager.getInstance().getKeeper();
		
		// тайм-аутом или пользователем инициирована операция
		final boolean timeout = intent.getType() == 0;
		
		if (current.getSum().isEmpty()) {
			logger.info("Keeper is empty. Disable cash devices");
			
			final Keeper keeper = CashManager.getInstance().disable();
			
			// The live keeper was empty, but disable may still return a non-empty one, so the sum
			// is checked again before the intent runs.
			if (keeper.getSum().isEmpty()) {
				logger.info("Keeper is empty. Process intent");
				Session.getInstance().getPack().setKeeper(keeper);
				intent.execute();
			} else {
				logger.info("New keeper state: " + keeper);
				// пользователь нажал Вернуть
				if (intent.getType() == 3) {
					logger.info("Can't do back action. Enable devices again");
					enableCashManager(keeper);
					PaymentHelper.runIfPresent(cancelListener);
				}
				else {
					// Too little for a payment, so the keeper goes straight to processPayment as a
					// cancellation, which records the whole income as change.
					if (!sumCalculator.isOutEnough(sumCalculator.calculate(keeper))) {
						logger.info("Payment can't be processed. Cancel payment");
						// просто заканчиваем возврат
						processPayment(keeper, UserCase.Cancel, timeout);
					} else {
						logger.info("Payment can be processed, ask question");
						// спросим у человека - нужно ли вернуть бумаги?
						final String messageId = timeout ? "Dialog.payment.timeout" : "Dialog.payment.cancel";
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								SoundPlayer.getInstance().play("under_min_sum.mp3");
								DialogScreen dialog = null;
								// The default is Ok. Choosing Cancel refunds through
								// processPayment, and any other choice resumes acceptance with the
								// same keeper.
								dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, LocalizedMessages.get(messageId, environment.getLocale()),
										20, DC.cases(5, environment.getLocale()), UserCase.Ok);
								dialog.addListener(new DialogListener() {		
									@Override
									public void dialogClosed(UserCase action) {
										logger.info("User make choise " + action);
										if (action == UserCase.Cancel) {
											logger.info("Process cancel");
											processPayment(keeper, action, timeout);
										} else {
											logger.info("Enable devices again");
											enableCashManager(keeper);
											PaymentHelper.runIfPresent(cancelListener);
										}
									}
								});
								dialog.show(context.getShell());
							}
						});				
					}
				}
			}
		}
		else {				
			logger.info("Keeper is not empty. Disable cash devices");
			// Enough money for a payment. A back request stores the keeper in the pack and
			// executes the intent. Otherwise the user's answer goes straight to processPayment,
			// where Ok pays and any other answer is handled as a cancellation.
			if (sumCalculator.isOutEnough(sumCalculator.calculate(current))) {
				
				final Keeper keeper = CashManager.getInstance().disable();
				logger.info("The amount is sufficient for the payment, ask question");
				
				final String messageId = timeout ? "Dialog.payment.timeout" : "Dialog.payment.cancel";
				
				if (intent.getType() == 3) {
					Session.getInstance().getPack().setKeeper(keeper);
					intent.execute();
				} else {
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							DialogScreen dialog = null;
							dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, LocalizedMessages.get(messageId, environment.getLocale()),
									20, DC.cases(4, environment.getLocale()), UserCase.Ok);
							dialog.addListener(new DialogListener() {
								@Override
								public void dialogClosed(UserCase action) {
									logger.info("User make choise " + action);
									processPayment(keeper, action, timeout);
								}
							});
							dialog.show(context.getShell());
						}
					});
				}									
			} else {
				logger.info("The amount is NOT sufficient for the payment, ask question");
				final Keeper keeper = CashManager.getInstance().disable();
				// просто вернуть пользователю бумаги
				//логика: пользователь хочет продолжить или отменить?
				if (intent.getType() == 3) {
					Session.getInstance().getPack().setKeeper(keeper);
					intent.execute();
					
				} else {
					// если просто вернуть нельзя, тогда ему нужно нажать вернуть
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							DialogScreen dialog = null;
							dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, LocalizedMessages.get("Dialog.payment.cancel.continue", environment.getLocale()),
									20, DC.cases(5, environment.getLocale()), UserCase.Cancel);
							dialog.addListener(new DialogListener() {
								@Override
								public void dialogClosed(UserCase action) {
									logger.info("User make choise " + action);
									if (action == UserCase.Cancel) {
										logger.info("Disable cash devices");
										//просто заканчиваем возврат
										processPayment(keeper, action, timeout);
									} else {
										enableCashManager(keeper);
										PaymentHelper.runIfPresent(cancelListener);
									}
								}
							});
							dialog.show(context.getShell());
						}
					});							
				}
			
			}
		}
			
	
	}
	
	/**
	 * An empty keeper reports a problem and returns without touching the pack. Otherwise it stores
	 * the keeper, computes the sums, may split the payment, writes the sums and always ends in
	 * runPayout.
	 */
	private void processPayment(Keeper keeper, UserCase action, boolean timeout) {
		
		logger.info("Begin process payment, action=" + action + ", timeout=" + timeout);
		
		if (keeper.getSum().isEmpty()) {
			//в платеже не оказалось ничего, сессия не может быть сохранена - обнаружить проблему?
			//скорее всего, случился двойной клик. видимо, быстро нажал ОК или отмена
			ProblemNotifier.notifyProblem("#001");
			logger.error("Double click?");
			return;
		}
		
		Pack pack = Session.getInstance().getPack();
		pack.setKeeper(keeper);

		SumResult sumResult = sumCalculator.calculate(keeper);
		
		//Если для услуги задана сумма разбиения - делим платеж на несколько платежей
		if (service.getDivideSum() != null 
				&& !service.getDivideSum().isEmpty()
				&& action == UserCase.Ok
				&& pack.getPayments().size() == 1 //тогда в пакете лежит платеж с суммой нужно разбить на несколько платежей
				) {
			
			Sum totalInput = new Sum(sumResult.getOut());
			Sum divSum = service.getDivideSum();
			logger.info("Общая сумма платежа " + totalInput + ", необходимо разделить на суммы: " + divSum);
			int count = totalInput.getBasicSum() / divSum.getBasicSum();
			if (!totalInput.divRest(divSum).isEmpty()) {
				count++;
			}
			// The existing payment is reused as the first part, so one fewer is created.
			count--;
			Payment sample = pack.getPayments().get(0);
			sample.setOperationSum(divSum);
			for (int i = 0; i < count; i++) {
				Payment paymentToAdd = new Payment();
				paymentToAdd.setData(sample.getData());
				paymentToAdd.setOperationSum(divSum);
				pack.getPayments().add(paymentToAdd);
			}
			// After splitting, the pack has more than one payment, so distributeSum handles it in
			// the multi-payment branch.
			pack.setSumDistributionType("consistent");
		}
		
		if (pack.getPayments().size() == 1) {
			logger.info("Process single operation pack");
			Payment payment = pack.getPayments().get(0);
			if (action == UserCase.Ok) {
				payment.setSumOut(sumResult.getOut());
				pack.setSumResult(sumResult);
				pack.setCancel(false);
			} else {
				// On cancellation the whole income becomes change and the commission and output
				// sums are zeroed. The pack is flagged as cancelled.
				sumResult.setChange(sumResult.getIncome());
				sumResult.setCommission(new Sum());
				sumResult.setOut(new Sum());
				sumResult.setOutProv(new Sum());
				payment.setSumOut(new Sum());
				pack.setSumResult(sumResult);
				pack.setCancel(true);
			}		
		} else {
			logger.info("Pack size: " + pack.getPayments().size());
			if (action == UserCase.Ok) {
				pack.setSumResult(sumResult);
				PackPayments.distributeSum(pack, sumResult);
				pack.setCancel(false);
			} else {
				// Same cancellation for a multi-payment pack, with the per-payment sums reset
				// through PackPayments.
				sumResult.setChange(sumResult.getIncome());
				sumResult.setCommission(new Sum());
				sumResult.setOut(new Sum());
				PackPayments.resetPaymentSums(pack);
				pack.setSumResult(sumResult);
				pack.setCancel(true);
			}		
			
		}
		
		runPayout(environment);
	}
	
	/**
	 * Rounds up to a multiple of the first banknote nominal, but only when no coin validator is
	 * registered. A null sum, or one with a coin validator present, is returned unchanged. For
	 * example, basic sum 1030 with a nominal of 100 leaves a remainder of 30, so 70 is added to
	 * give 1100.
	 */
	private static Sum roundToNominal(Sum sum) {
		if (sum == null) {
			return sum;
		}
		if (ValidatorRegistry.getInstance().getCoinValidator() == null) {
			CashUnit[] nominals = CashSchemeRegistry.forConfiguredCurrency().getBanknotes();
			if (nominals != null && nominals.length > 0) {
				int ost = sum.getBasicSum() % nominals[0].getNominal().getBasicSum();
				if (ost > 0) {
					//дополняем до минимальной купюры
					return sum.add(nominals[0].getNominal().sub(new Sum(ost)));
				}
			}
		}
		return sum;
	}


	/**
	 * Shows an error dialog with the given text. On close it re-enables acceptance with the saved
	 * keeper and clears the field. It is queued through EventQueue.invokeLater from onComplete.
	 */
	final class ErrorDialogTask implements Runnable {
	    
		private String text;
	    
	    public ErrorDialogTask(String text) {
	    	this.text = text;
	    }
	    
	    @Override
	    public final void run() {
	    	DialogScreen screen = ComponentFactory.getInstance().createDialog(DialogType.Error, text, 10, DC.cases(1, environment.getLocale()), UserCase.Ok);
	    	screen.addListener(new DialogListener() {
				@Override
				public void dialogClosed(UserCase action) {
					enableCashManager(keeper);
					keeper = null;
				}
			});
			context.showDialog(screen);
	    }
	}
	
	
	
	/**
	 * Run by the cheque context after PIN entry. execute requests activation for whatever room is
	 * left under the input limit, and onComplete turns the result into a card on the saved keeper
	 * or an error dialog.
	 */
	final class CbcActivationTask implements Task2 {
			
		private String pin;
			
		public CbcActivationTask(String pin) {
			this.pin = pin;
		}
		
		@Override
		public final String getTitle() {
			return LocalizedMessages.get("Request.cbc.wait");
		}
		
		@Override
		public final Object execute() {
			ServiceLimit limit = null;
			
			Sum localMaxSum = limit != null ? limit.getMaxSum() : maxInputSum;
			
			// Without a usable limit, activation is refused with ErrSum.
			if (localMaxSum != null && !localMaxSum.isEmpty()) {
				// For example, with max 15000, a keeper at 15000 gets ErrSum, while a keeper at
				// 12000 passes 3000 as the allowed amount.
				if (localMaxSum.compareTo(keeper.getSum()) <= 0) {
					
					logger.info("Keeper reached max sum. Return error. Max=" + localMaxSum + ", keeper=" + keeper.getSum());
					return new ActivationResult(ActivationResultType.ErrSum, 0, null);
				}
				Sum rest = localMaxSum.sub(keeper.getSum());
				logger.info("Maximum nominal: " + localMaxSum);
				logger.info("Allowed rest: " + rest);						
				try {
					// Each request takes a new value from the "cbcard" sequence.
					return context.getClientInterface().acivateCashBackCard(pin, new Sum(), localMaxSum.sub(keeper.getSum()), SequenceManager.nextValue("cbcard"));
				} catch (ConnectorException e) {
					// The exception is returned rather than thrown, so onComplete sees a
					// non-ActivationResult and shows the network error text.
					return e;
				}
			}
			
			logger.info("Max sum is not specify. Return error");
			return new ActivationResult(ActivationResultType.ErrSum, 0, null);
				
		}
		
		@Override
		public final void onComplete(Object result) {
				
			logger.info("Result: " + result);
				
			String text;
			if (result instanceof ActivationResult) {
				ActivationResult ar = (ActivationResult) result;
				if (ar.getError() == ActivationResultType.Ok) {
					//запишем карту в свойство кипера и вернем управление контроллеру модуля
					CashBackCard card = CashSchemeRegistry.forConfiguredCurrency().getCashBackCard();
					card.setNominal(ar.getRest());
					card.setRef(ar.getIdOperation());
					keeper.addCashBackCard(card);
							
					enableCashManager(keeper);
					keeper = null;
					return;
				} else {
					// The message key is built from the error type, as "Request.cbc.err." followed
					// by the error value.
					text = LocalizedMessages.get("Request.cbc.err." + ar.getError(), environment.getLocale());
				}
						
			} else {
				text = LocalizedMessages.get("Request.cbc.err." + ActivationResultType.ErrNetwork, environment.getLocale());
			}
			
			EventQueue.invokeLater(new ErrorDialogTask(text));
		}			
	}
	
	/**
	 * A non-null result is the entered PIN string and starts the activation task. A null result
	 * means the screen was closed, so acceptance resumes with the saved keeper, the field is
	 * cleared and the popup is removed.
	 */
	final class PinCodeListener implements CustomDialogListener {			
		@Override
		public final void onClose(Object result) {
			PaymentHelper.runIfPresent(cancelListener);
			if (result != null) {
				String pin = (String) result;
				// The PIN itself is masked in the log.
				logger.info("Input pincode: ***");
				PaymentHelper.runIfPresent(cancelListener);
				context.getChequeContext().execute(new CbcActivationTask(pin));
			} else {
				logger.info("Close pincode screen");
				PaymentHelper.runIfPresent(cancelListener);
				enableCashManager(keeper);
				keeper = null;
				context.getShell().showPopup(null);
			}
		}
	}
	
	/**
	 * Dispatches sum-screen actions by ActionType. Anything unrecognised is only reported.
	 */
	final class SumScreenListener extends ScreenAdapter {		
		@Override
		public final void onAction(String action, Map<String, Object> data, Runnable cancelAction) {
				
			logger.info("Action on sum screen: " + action);
				
			// Stored so that the cancel flows can run the callback later.
			PaymentModule.this.cancelListener = cancelAction;
			
			if (ActionType.isCbc(action)) {
				
				// The keeper is kept in the field while the PIN popup and the activation task run.
				// The schema check learns from it whether any cash is already held.
				keeper = CashManager.getInstance().disable();
				logger.info("Keeper: " + keeper);
				//если схема оплаты услуги не допускает CBC - снова включить устройства
				if (!PaymentSchemas.isCashSchemaApplicable(service, !keeper.getCashSum().isEmpty())) {
					logger.info("CBC disable for this service ");
					enableCashManager(keeper);
					PaymentHelper.runIfPresent(cancelAction);
					return;
				}				
				pinCodeScreen.init(environment.getLocale());
				// The popup timeout is the smaller of 30 and the inactivity timeout minus 5. For
				// example, 60 gives 30 and 20 gives 15.
				CustomPopupDialog dialog = new CustomPopupDialog(pinCodeScreen, Math.min(30, getInactivityTimeout() - 5), null, true);
				dialog.addListener(new PinCodeListener());
				context.showDialog(dialog);		
			} else if (ActionType.isExit(action)) {
				// Exit and previous both go through the cancel decision tree, with a context
				// action or a restore to the input module as the intent.
				cancel(new ContextAction(context, 2));
			} else if (ActionType.isPrev(action)) {
				cancel(new RestoreAction(environment.getInputModule()));
			} else if (ActionType.isNext(action)) {
				logger.info("Disable devices again");
				// Next with an empty keeper just resumes acceptance. Too little money asks whether
				// to take change. Enough money pays at once without a question.
				final Keeper keeper = CashManager.getInstance().disable();
				if (keeper.getSum().isEmpty()) {
					logger.info("Enable devices again");
					enableCashManager(keeper);
					PaymentHelper.runIfPresent(cancelAction);
				} else {
					final SumResult sr = sumCalculator.calculate(keeper);
					if (!sumCalculator.isOutEnough(sr)) {
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								SoundPlayer.getInstance().play("under_min_sum.mp3");
								DialogScreen dialog = null;
								dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, LocalizedMessages.get("Module.payment.getchange", environment.getLocale()),
										20, DC.cases(2, environment.getLocale()), UserCase.Ok);
								dialog.addListener(new DialogListener() {		
									@Override
									public void dialogClosed(UserCase action) {
										logger.info("User make choise " + action);
										if (action == UserCase.Cancel) {
											logger.info("Process cancel");
											processPayment(keeper, action, false);
										} else {
											logger.info("Enable devices again");
											enableCashManager(keeper);
											PaymentHelper.runIfPresent(cancelAction);
										}
									}
								});
								dialog.show(context.getShell());
							}
						});
					} else {
						processPayment(keeper, UserCase.Ok, false);
					}				
				}						
			} else {
				ProblemNotifier.notifyProblem("Unknown action on sumscreen: " + action);
			}
				
		}

		@Override
		public final void onLocale(Locale locale) {
			// The new locale is stored in the environment, so later dialogs and messages use it.
			environment.setLocale(locale);
		}
	
		
	}
}
