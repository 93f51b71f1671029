/*
 * Runs the cash-deposit step of a payment. runPayment derives the minimum, maximum and required
 * sums from the session pack, the service and the menu item, shows the sum screen and starts the
 * cash manager with fraud settings. Deposits go through a KeeperObserverProxy to a
 * SumScreenPresenter, and screen buttons arrive at SumScreenListener. That listener usually
 * disables the cash manager, handles the action, then either re-enables it or moves to
 * processPayment. Cancel requests go through handleCancel, and processPayment writes the sums into
 * the pack before runPayout. The keeper field holds a keeper taken by disable() while a popup or
 * the diff screen is open, and each close path calls enableCashManager with it and clears it.
 */
package ru.torteza.module.payment;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.action.ContextAction;
import ru.torteza.action.RestoreAction;
import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.LogChannels;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task2;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.control.CashManager;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.cash.callback.ValueListener;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.cbc.BasePinCodeScreen;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui.utils.SmsSuccessVerifier;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonDynamicScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.hardware.device.cashin.ValidatorRegistry;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.Module;
import ru.torteza.module.PackPayments;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.input.advanced.AdvancedInputModule;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.fraud.FraudControlRule;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.sound.SoundPlayer;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.system.util.SumUtil;

public class PaymentModule2 extends BasePaymentModule {
	protected static final Logger log = LogChannels.payLogger;

	/**
	 * Built once in the constructor and reused for every cash-back card popup; init is called with
	 * the current locale before each showing.
	 */
	private final BasePinCodeScreen pinCodeScreen;

	/**
	 * The same instance is set on the sum screen and passed to the SumScreenPresenter, so both
	 * feed actions into SumScreenListener.
	 */
	private final ScreenListener screenListener = new SumScreenListener();

	/**
	 * The factory may return null here; the commission action then only runs the screen's cancel
	 * callback.
	 */
	private final CompletePanel commissionPanel;

	/**
	 * Screen looked up by the key "digital-diff"; editMaxSum shows it and DiffScreenListener
	 * pushes preview data into it.
	 */
	private final CommonDynamicScreen diffScreen;

	/**
	 * Passed to every cashManager.enable call, so fraud detection reaches FraudObserver while
	 * devices are on.
	 */
	private final ValueListener fraudObserver = new FraudObserver();

	protected CommonSumScreen sumScreen;

	/**
	 * Runnable supplied with the latest sum-screen or diff-screen action; later handlers such as
	 * dialog closes and the PIN listener run it through PaymentHelper.runIfPresent.
	 */
	Runnable cancelAction;

	/**
	 * Null until runPayment builds it; enableCashManager passes whatever value it holds to the
	 * cash manager.
	 */
	private KeeperListener cashObserver;

	private SumScreenPresenter paymentFlow;

	/**
	 * Created in runPayment only after the sum checks pass; getInactivityTimeout checks it for
	 * null because it is unset before that point.
	 */
	PaymentCalculator sumCalculator;

	// текущая купюроприемная камера
	private Keeper keeper;
	// сервис
	private Service service;
	// лимиты по полям сервиса
	private ServiceLimit serviceLimit;
	// максимальная сумма купюры
	private Sum maxInputSum;
	// максимальная сумма плательщика
	private Sum maxSum;
	// минимальная сумма плательщика
	private Sum minSum;
	// необязательное округление
	private Sum noRoundingSum;
	// минимальный номинал купюры первого принятия 
	private Sum firstBillMinSum;

	/**
	 * Looked up per service in runPayment and also stored in the pack; enableCashManager reads its
	 * limits.
	 */
	private FraudControlRule fraudRule;

	/**
	 * The two popup panels and the diff screen are created or looked up once per module instance
	 * and shared by every later payment.
	 */
	public PaymentModule2(AppContext context) {
		super(context);
		pinCodeScreen = (BasePinCodeScreen) ComponentFactory.getInstance().createDialogPanel("cbc");
		commissionPanel = (CompletePanel) ComponentFactory.getInstance().createDialogPanel("commission");
		diffScreen = (CommonDynamicScreen) CommonScreenStore.getScreen("digital-diff");
	}

	/**
	 * Uses the service's auto-process delay only when it lies between 20 and 120 inclusive and the
	 * money already in the cash manager's keeper covers the payment according to isOutEnough. For
	 * example, a value of 30 with enough cash returns 30, while 15 or 150 falls back to the base
	 * timeout.
	 */
	@Override
	public int getInactivityTimeout() {
		if (service != null && sumCalculator != null) {
			if (service.getAutoProcessDueToInactivity() != null && service.getAutoProcessDueToInactivity() >= 20
					&& service.getAutoProcessDueToInactivity() <= 120) {
				// This local keeper is the cash manager's live keeper, not the keeper field.
				Keeper keeper = CashManager.getInstance().getKeeper();
				SumResult res = sumCalculator.calculate(keeper);
				if (sumCalculator.isOutEnough(res)) {
					return service.getAutoProcessDueToInactivity();
				}
			}
		}
		return super.getInactivityTimeout();
	}

	@Override
	public void runPayment(Environment environment, CommonSumScreen sumScreen, KeeperListener externalObserver) {
		// Marks the current pack as the correct one before any of the sums below are read from it.
		Session.getInstance().setCorrectPack(Session.getInstance().getPack());
		this.environment = environment;
		this.sumScreen = sumScreen;

		context.addModuleListener(this);

		// Drops any keeper held from an earlier popup so that isAvailable and handleCancel do not
		// re-enable devices with it.
		keeper = null;

		log.info("Open payment module");

		Pack pack = Session.getInstance().getPack();
		PackPayments.logPack("Payment pack", pack);

		MenuItem mi = environment.getMenuItem();

		// A service or commission set on the pack wins over the menu item's, and the same applies
		// to the commission two lines below.
		service = pack.getService() == null ? mi.getService() : pack.getService();
		this.fraudRule = PaymentHelper.findFraudRule(service.getId());
		pack.setFraudControlRule(fraudRule);

		// When the service requires the first bill to equal the minimum sum, that minimum is
		// passed to the cash manager; otherwise null.
		firstBillMinSum = service.isFirstBillEqualsMinSum() ? service.getMinSum() : null;

		Commission c = pack.getCommission() == null ? mi.getCommission() : pack.getCommission();
		// Takes the stricter bound on each side: the larger of the pack and service minimums and
		// the smaller of the two maximums. A null side is ignored, and both null gives null.
		minSum = pickMax(pack.getMinSum(), service.getMinSum());

		maxSum = pickMin(pack.getMaxSum(), service.getMaxSum());

		// The per-deposit limit falls back to the service's maximum payment sum when it is unset
		// or empty.
		maxInputSum = service.getMaxInputSum();

		if (maxInputSum == null || maxInputSum.isEmpty())
			maxInputSum = service.getMaxSum();

		// A maximum deposit on the pack replaces that limit with the deposit run through
		// calcTotalCommission for cash.
		if (pack.getMaxDepositSum() != null && !pack.getMaxDepositSum().isEmpty()) {
			maxInputSum = CommissionCalculator.calcTotalCommission(pack.getMaxDepositSum(), c, service.getCommission(),
					environment.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(),
					pack.getProviderFee(), false);
		}

		Sum opr = pack.getOperationSum();

		// A negative fixed operation sum is reported and the module goes back to the main menu
		// before anything is shown or enabled.
		if (opr != null && opr.getBasicSum() < 0) {
			ProblemNotifier.notifyProblem(
					(environment.getMenuItem().getService().getId() + "->TransactionSumError" + ": ") + opr);
			context.returnToMainMenu();
			return;
		}

		// An absent minimum becomes an empty Sum, so the compareTo, equals and isEmpty calls below
		// have an object to work on.
		if (minSum == null) {
			minSum = new Sum();
		}

		log.info("min sum=" + minSum + ", max=" + maxInputSum + ", max payment sum=" + maxSum + ", max input sum="
				+ service.getMaxInputSum() + ", operation sum=" + opr);

		// A fixed operation sum below the minimum lowers the minimum to it. For example, a minimum
		// of 100 with an operation sum of 50 makes the minimum 50.
		if (opr != null && opr.compareTo(minSum) < 0) {
			log.info("Fix min sum to=" + opr);
			minSum = opr;
		}

		// First estimate of the amount the payer must insert, computed from the pack, its
		// operation sum and the commission.
		Sum requireSum = PaymentCalculator.calculateFromPack(pack, opr, c, service, environment.getDateOfStartPayment(),
				mi.isIgnoreMinMaxCommission(), minSum, pack.getProviderFee());
		this.noRoundingSum = new Sum();

		// Per-payment sums for the calculator. When the service splits group commission and both a
		// divide sum and an operation sum exist, they are re-split by the divide sum and the
		// required sum is recomputed as the minimum commission over that list.
		List<Sum> packSums = PackPayments.getOperationSums(pack);
		if (service.isGroupPaymentDividedCommission() && service.getDivideSum() != null
				&& !service.getDivideSum().isEmpty() && opr != null && !opr.isEmpty()) {
			// если необходимо распилить сумму между платежыми.

			packSums = PackPayments.splitOperationSumByDivide(pack);

			requireSum = CommissionCalculator.calcListMinCommission(packSums, c, service.getCommission(),
					service.getMinComm(), environment.getDateOfStartPayment(), "CASH",
					mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
		}

		// Keeps the unrounded figure for the rounding property below and for editMaxSum.
		noRoundingSum = requireSum;
		// roundToNominal returns null only for a null input. If nothing could be derived and the
		// minimum equals the maximum, the amount is rebuilt from the minimum at rate 1.0 and
		// rounded again.
		if ((requireSum = roundToNominal(requireSum)) == null && minSum.equals(maxSum)) {
			double minValue = 1.0;
			requireSum = CommissionCalculator.calcRatedCommission(minSum, minValue, c, service.getMinComm(),
					service.getCommission(), environment.getDateOfStartPayment(), "CASH",
					mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
			noRoundingSum = requireSum;
			requireSum = roundToNominal(requireSum);
		}

		// Second fallback, also reached if the previous one left null: any non-empty minimum
		// yields a required sum the same way.
		if (requireSum == null && !minSum.isEmpty()) {
			double minValue = 1.0;
			requireSum = CommissionCalculator.calcRatedCommission(minSum, minValue, c, service.getMinComm(),
					service.getCommission(), environment.getDateOfStartPayment(), "CASH",
					mi.isIgnoreMinMaxCommission(), pack.getProviderFee());
			noRoundingSum = requireSum;
			requireSum = roundToNominal(requireSum);
		}

		if (requireSum != null) {
			log.info("Required sum: " + requireSum.toString());
		}
		// Exceeding maxInputSum returns before the sum screen is shown or devices are enabled.
		// Closing the dialog cancels with RestoreAction to the input module, or returns to the main
		// menu when the input module is the advanced one.
		if (requireSum != null && !requireSum.isEmpty() && requireSum.compareTo(maxInputSum) > 0) {

			final InputModule im = environment.getInputModule();
			if (im instanceof AdvancedInputModule) {
				String msg = MessageFormat.format(
						LocalizedMessages.get("Module.payment.sum.exceeded.error", environment.getLocale()),
						maxInputSum);
				DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, msg, 10,
						DC.cases(8, environment.getLocale()), UserCase.Ok);
				ds.addListener(new DialogListener() {

					@Override
					public void dialogClosed(UserCase userCase) {
						context.returnToMainMenu();
					}
				});
				context.showDialog(ds);
				return;
			}
			String msg = MessageFormat.format(
					LocalizedMessages.get("Module.payment.sum.exceeded", environment.getLocale()), maxInputSum);
			DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, msg, 10,
					DC.cases(8, environment.getLocale()), UserCase.Ok);
			ds.addListener(new DialogListener() {

				@Override
				public void dialogClosed(UserCase userCase) {
					PaymentModule2.this.cancel(new RestoreAction(im));
				}
			});
			context.showDialog(ds);
			return;
		}

		// The listener is attached before the screen is shown so the first action already reaches
		// SumScreenListener.
		sumScreen.setListener(screenListener);
		context.showScreen(new KeyboardFocusContentScreen(sumScreen));

		// The SMS option is checked only when the pack has payments, using the first payment's
		// data. Its cost is added to the calculator only if the option is both enabled and
		// selected.
		boolean enabled = false;
		boolean selected = false;

		Point point = environment.getPoint();
		List<Payment> payments = Session.getInstance().getPack().getPayments();
		if (payments != null && !payments.isEmpty()) {
			enabled = SmsSuccessVerifier.isEnabled(service, point, payments.get(0).getData());
			selected = SmsSuccessVerifier.isSelected(service, c, point);
		}

		sumCalculator = new PaymentCalculator(service, c, minSum, maxSum, opr, environment.getDateOfStartPayment(),
				packSums, mi.isIgnoreMinMaxCommission(), pack.getProviderFee());

		if (enabled && selected) {
			log.info("Sms success enabled and selected.");
			Sum smsSum = SmsSuccessVerifier.getSmsCost(point);
			log.info("Sms cost = " + smsSum);
			sumCalculator.setSmsSum(smsSum);
		}

		// Minimum shown to the payer: the pack minimum, otherwise the required sum, otherwise an
		// amount computed from the minimum sum and rounded.
		Sum minValuePayment = pack.getMinSum();
		if (minValuePayment == null && requireSum != null)
			minValuePayment = requireSum;
		if (minValuePayment == null) {
			minValuePayment = PaymentCalculator.calculateFromPack(pack, minSum, c, service,
					environment.getDateOfStartPayment(), mi.isIgnoreMinMaxCommission(), minSum, pack.getProviderFee());
			minValuePayment = roundToNominal(minValuePayment);
		}

		// The property defaults to true, which selects the rounded required sum; false shows the
		// unrounded one.
		Sum reqSum = AppDefaults.getInstance().getBooleanProperty("Cash.payment.requaired.rounding", true)
				? requireSum : noRoundingSum;

		paymentFlow = new SumScreenPresenter(context, environment.getLocale(), sumScreen, reqSum, minValuePayment,
				maxSum, service, sumCalculator, service.isAutoFinishPayment(), screenListener, pack.isAllowReturn());

		// Must be set before enableCashManager, which hands cashObserver to the cash manager;
		// deposit events then reach both the presenter and the caller's observer.
		cashObserver = new KeeperObserverProxy(paymentFlow, externalObserver);
		log.info("Try enable cash manager");
		// Devices start on the session's current keeper rather than a fresh one.
		enableCashManager(Session.getInstance().getCurrentKeeper());

		SoundPlayer.getInstance().play("pay_data.mp3");
	}

	/**
	 * A null intent goes straight to the main menu; any other intent goes through handleCancel,
	 * which checks the deposited cash first.
	 */
	@Override
	public void cancel(Action2 intent) {
		if (intent != null)
			handleCancel(intent);
		else
			context.returnToMainMenu();
	}

	/**
	 * Each zero value in the fraud rule is passed as null, while other values are passed through.
	 * For example, a reject count of 0 becomes null and 3 stays 3. Without a rule, all four fraud
	 * arguments are null.
	 */
	private void enableCashManager(Keeper k) {
		Integer fraudRejectKol = null;
		Integer fraudMinNominalNote = null;
		Integer fraudTimeout = null;
		Boolean fraudOptionalSuccess = null;
		if (fraudRule != null) {
			fraudRejectKol = fraudRule.getRejectKol() == 0 ? null : Integer.valueOf(fraudRule.getRejectKol());
			fraudMinNominalNote = fraudRule.getMinNominalNote() == 0 ? null : fraudRule.getMinNominalNote();
			fraudTimeout = fraudRule.getTimeout() == 0 ? null : Integer.valueOf(fraudRule.getTimeout());
			fraudOptionalSuccess = fraudRule.isOptionalSuccess();
		}

		if (k != null) {
			log.info("Enable cash manager with keeper: " + k + ", fraudRejectKol: " + fraudRejectKol
					+ ", fraudMinNominalNote" + fraudMinNominalNote + ", fraudTimeout: " + fraudTimeout
					+ ", fraudOptionalSuccess: " + fraudOptionalSuccess);
		}

		CashManager cashManager = CashManager.getInstance();
		// Deposits are limited by maxInputSum, as derived in runPayment.
		Sum sum = maxInputSum;
		Set allowedNotes = environment.getAllowedNotes();
		Set allowedCoins = environment.getAllowedCoins();
		KeeperListener observer = cashObserver;
		if (k != null)
			k.getCashBackCards().isEmpty();
		cashManager.enable(k, sum, allowedNotes, allowedCoins, observer, 65535, fraudRejectKol, fraudMinNominalNote,
				fraudTimeout, fraudOptionalSuccess, fraudObserver, false, firstBillMinSum);
	}

	/**
	 * If a popup had taken the keeper, devices are re-enabled with it first so the disable below
	 * returns that money. The module reports itself available only when the returned keeper is
	 * null or empty; otherwise it turns the devices back on with that keeper and returns false.
	 */
	@Override
	public final synchronized boolean isAvailable() {
		log.info("Try to cancel payment module");
		Keeper keep;
		if ((keep = keeper) != null) {
			enableCashManager(keep);
		}
		Keeper keeper = CashManager.getInstance().disable();
		if (keeper == null || keeper.getSum().isEmpty()) {

			return true;
		} else {
			log.info("Can't invoke CancelRequest");

			// сумка не пустая, переобрабатываем события
			enableCashManager(keeper);

			return false;
		}
	}

	private synchronized void handleCancel(Action2 intent) {
		log.info("Cancel was requested on payment module");
		// Intent type 0 is treated as an inactivity timeout, and intent type 3 takes the shortened
		// paths below.
		boolean timeout = (intent.getType() == 0);
		log.info("timeout: " + timeout);

		log.info("AutoProcessDueToInactivity: "
				+ (service == null ? "null" : service.getAutoProcessDueToInactivity()));

		log.info("isProcessLessMinimumPayments = " + environment.getPaymentSystem().isProcessLessMinimumPayments());

		Pack pack = Session.getInstance().getPack();

		// Re-enables devices with a keeper a popup was holding, so the keepers read next include
		// that cash.
		Keeper keep;
		if ((keep = keeper) != null) {
			enableCashManager(keep);
		}

		Keeper current = CashManager.getInstance().getKeeper();

		// Three outcomes follow: nothing deposited even after disabling, so the intent runs; cash
		// arriving only on disable; or cash already present.
		if (current == null || current.getSum().isEmpty()) {
			// сумка пустая, можно запросить у транспорта состояние баланса

			log.info("Keeper is empty. Disable cash devices");
			// Disabling can return a keeper holding money that arrived in the meantime, so it is
			// checked again.
			final Keeper keeper = CashManager.getInstance().disable();
			if (keeper == null || keeper.getSum().isEmpty()) {
				log.info("Keeper is empty. Process intent");
				// сумка пуста, можно обработать команду отмены транспорта

				pack.setKeeper(keeper);
				// With an open card session, the cash requests are cancelled and the intent goes
				// to the card store. Without a session, or if any of these calls throws, the
				// intent is executed directly.
				try {
					CardModuleStore store = CardModuleStore.getInstance();
					if (store.getSession() != null) {
						// необходимо сбросить заказанную сумму в банке
						store.cancelCashRequire();
						store.cancelBankCashRequire();
						store.fireOutCancel(intent);
					} else {
						intent.execute();
					}
				} catch (Throwable thr) {
					intent.execute();
				}

			} else {
				// сумка не пустая,
				// проверяем достаточно ли внесли
				log.info("New keeper state: " + keeper);

				// Intent type 3 is refused here: devices are turned back on and the screen
				// callback is released.
				if (intent.getType() == 3) {
					// нельзя делать возврат, переобрабатываем события
					log.info("Can't do back action. Enable devices again");
					enableCashManager(keeper);
					PaymentHelper.runIfPresent(cancelAction);
				} else {

					// Enough money: a timeout on a service with an auto-process delay pays without
					// asking, and every other case asks the user on the event thread.
					if (sumCalculator.isOutEnough(sumCalculator.calculate(keeper))) {

						// можно обработать внесение без диалога о подтверждении
						if (timeout && service != null && service.getAutoProcessDueToInactivity() != null) {
							log.info(
									"Exit by timeout, but payment can be processed. Process payment without question.");
							processPayment(keeper, UserCase.Ok, timeout);
						} else {
							log.info("Payment can be processed, ask question");

							final String messageId = (timeout ? "Dialog.payment.timeout" : "Dialog.payment.cancel");

							EventQueue.invokeLater(new Runnable() {
								public final void run() {
									DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Question,
											LocalizedMessages.get(messageId, environment.getLocale()), 20,
											DC.cases(5, environment.getLocale()), UserCase.Ok);
									ds.addListener(new DialogListener() {

										@Override
										public void dialogClosed(UserCase userCase) {
											log.info("User make choise " + userCase);
											// The choice is resolved in order. A single payment
											// closed by Timeout or Cancel with undrawn funds (when
											// the payment system allows processing below the
											// minimum) is paid with the undrawn flag. Next, a
											// timeout with part payment allowed is paid as a part
											// payment. Otherwise Cancel or Timeout cancels the
											// payment and any other choice re-enables devices.
											boolean isUndrawnFunds = sumCalculator.isUndrawnFunds(keeper,
													userCase == UserCase.Timeout && timeout);

											boolean groupPayment = pack.getPayments().size() > 1;
											if (!groupPayment
													&& (userCase == UserCase.Timeout || userCase == UserCase.Cancel)
													&& environment.getPaymentSystem().isProcessLessMinimumPayments()
													&& isUndrawnFunds) {
												log.info("UndrawnFundsSum");
												pack.setUndrawnFundsSum(true);
												processPayment(keeper, UserCase.Ok, timeout);
												return;
											}
											if ((userCase == UserCase.Timeout || timeout)
													&& environment.getPaymentSystem().isProcessLessMinimumPayments()
													&& !isUndrawnFunds && sumCalculator.canPayPart(keeper, true)) {
												log.info("PayPart");
												pack.setPartPaySum(true);
												processPayment(keeper, UserCase.Ok, timeout);
												return;
											}

											// обработать по выбранному пользователем условию
											if (userCase == UserCase.Cancel || userCase == UserCase.Timeout) {
												log.info("Process cancel");
												processPayment(keeper, userCase, timeout);
											} else {
												log.info("Enable devices again");
												enableCashManager(keeper);
												PaymentHelper.runIfPresent(cancelAction);
											}
										}
									});
									ds.show(context.getShell());
								}
							});

						}
					} else {
						// все обработать как оплату на 0 руб с чеком

						log.info("Payment can't be processed. Cancel payment");

						// Not enough money: the undrawn-funds check applies only when the payment
						// system allows processing below the minimum. Without it, the payment is
						// processed as cancelled and the income is returned as change.
						boolean isUndrawnFunds = (environment.getPaymentSystem().isProcessLessMinimumPayments()
								? sumCalculator.isUndrawnFunds(keeper, timeout)
								: false);
						if (isUndrawnFunds) {
							log.info("UndrawnFundsSum");
							pack.setUndrawnFundsSum(true);
							processPayment(keeper, UserCase.Ok, timeout);
						} else {
							processPayment(keeper, UserCase.Cancel, timeout);
						}

					}
				}

			}
		} else {
			// сумка не пустая, проверяем достаточно ли внесли
			log.info("Keeper is not empty. Disable cash devices");
			// The sufficiency check uses the live keeper before devices are disabled.
			if (sumCalculator.isOutEnough(sumCalculator.calculate(current))) {
				final Keeper keeper = CashManager.getInstance().disable();

				// можно обработать внесение без диалога о подтверждении
				if (timeout && service != null && service.getAutoProcessDueToInactivity() != null) {
					log.info(
							"Exit by timeout, but the amount is sufficient for the payment. Process payment without question.");
					processPayment(keeper, UserCase.Ok, true);
				} else {
					// Intent type 3 with enough money bypasses processPayment: the keeper is
					// stored in the pack and the intent is executed.
					if (intent.getType() == 3) {
						// нельзя обработать внесение без диалога о подтверждении
						pack.setKeeper(keeper);
						intent.execute();

					} else {
						log.info("The amount is sufficient for the payment, ask question");

						final String messageId = (timeout ? "Dialog.payment.timeout" : "Dialog.payment.cancel");

						EventQueue.invokeLater(new Runnable() {
							public final void run() {
								DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Question,
										LocalizedMessages.get(messageId, environment.getLocale()), 20,
										DC.cases(4, environment.getLocale()), UserCase.Ok);
								ds.addListener(new DialogListener() {

									public void dialogClosed(UserCase userCase) {
										log.info("User make choise " + userCase);
										boolean isUndrawnFunds = sumCalculator.isUndrawnFunds(keeper,
												userCase == UserCase.Timeout && timeout);
										log.info("isUndrawnFunds = " + isUndrawnFunds);
										boolean groupPayment = pack.getPayments().size() > 1;
										// Unlike the earlier dialog, a choice that matches neither
										// special case goes straight to processPayment, so Ok pays
										// and Cancel or Timeout cancels.
										if (!groupPayment && (userCase == UserCase.Timeout || userCase == UserCase.Cancel)
												&& environment.getPaymentSystem().isProcessLessMinimumPayments()
												&& isUndrawnFunds) {

											log.info("UndrawnFundsSum");
											pack.setUndrawnFundsSum(true);
											processPayment(keeper, UserCase.Ok, timeout);
											return;
										}
										if ((timeout) && environment.getPaymentSystem().isProcessLessMinimumPayments()
												&& !isUndrawnFunds && sumCalculator.canPayPart(keeper, true)) {

											log.info("PayPart");
											pack.setPartPaySum(true);
											processPayment(keeper, UserCase.Ok, timeout);
											return;
										}

										// обработать по выбранному пользователем условию
										processPayment(keeper, userCase, timeout);
									}

								});
								ds.show(context.getShell());
							}
						});

					}

				}
			} else {
				// все обработать как оплату на 0 руб с чеком

				log.info("The amount is NOT sufficient for the payment, ask question");
				// Not enough money: intent type 3 executes immediately, and otherwise a
				// continue-or-cancel question is shown with Timeout as its default case.
				final Keeper keeper = CashManager.getInstance().disable();

				if (intent.getType() == 3) {
					// обработать быстро
					pack.setKeeper(keeper);
					intent.execute();
				} else {
					EventQueue.invokeLater(new Runnable() {
						public final void run() {
							DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Question,
									LocalizedMessages.get("Dialog.payment.cancel.continue", environment.getLocale()), 20,
									DC.cases(5, environment.getLocale()), UserCase.Timeout);
							ds.addListener(new DialogListener() {

								public void dialogClosed(UserCase userCase) {
									log.info("User make choise " + userCase);
									boolean isUndrawnFunds = sumCalculator.isUndrawnFunds(keeper,
											userCase == UserCase.Timeout && timeout);
									boolean groupPayment = pack.getPayments().size() > 1;
									if (!groupPayment
											&& (userCase == UserCase.Timeout
													|| userCase == UserCase.Cancel)
											&& environment.getPaymentSystem().isProcessLessMinimumPayments() && isUndrawnFunds) {
										log.info("UndrawnFundsSum");
										pack.setUndrawnFundsSum(true);
										// When the service has a divide sum, the undrawn flag is
										// cleared again before the payment is processed.
										if (pack.getService().getDivideSum() != null && !pack.getService().getDivideSum().isEmpty())
											pack.setUndrawnFundsSum(false);
										processPayment(keeper, UserCase.Ok, timeout);
										return;
									}
									if (timeout && environment.getPaymentSystem().isProcessLessMinimumPayments()
											&& !isUndrawnFunds && sumCalculator.canPayPart(keeper, true)) {
										log.info("PayPart");
										pack.setPartPaySum(true);
										processPayment(keeper, UserCase.Ok, timeout);
										return;
									}

									// обработать по выбранному пользователем
									// условию
									if (userCase == UserCase.Cancel || userCase == UserCase.Timeout) {
										log.info("Disable cash devices");
										processPayment(keeper, userCase, timeout);
									} else {
										// A choice other than Cancel or Timeout resumes the
										// deposit with the same keeper.
										enableCashManager(keeper);
										PaymentHelper.runIfPresent(cancelAction);
									}
								}

							});
							ds.show(context.getShell());
						}
					});
				}
			}
		}
	}

	/**
	 * Ends the payment after a fraud signal. With no cash even after disabling, the card session
	 * is closed and the module returns to the main menu; any deposited cash is paid out as Ok with
	 * the pack marked as fraud.
	 */
	private void blockPayment() {
		log.info("Block payment on payment module");

		Keeper keeper = CashManager.getInstance().getKeeper();

		if (keeper.getSum().isEmpty()) {
			// сумка пустая, можно запросить у транспорта состояние баланса

			log.info("Keeper is empty. Disable cash devices");
			keeper = CashManager.getInstance().disable();
			if (keeper.getSum().isEmpty()) {
				log.info("Keeper is empty. Process intent");

				try {
					if (CardModuleStore.getInstance().getSession() != null) {
						// необходимо сбросить заказанную сумму в банке
						CardModuleStore.getInstance().closeSession(true);
					}
				} catch (Throwable thr) {
					;
				}
				context.returnToMainMenu();
			} else {
				log.info("Payment can't be processed. Cancel payment");

				Session.getInstance().getPack().setFraud(true);
				processPayment(keeper, UserCase.Ok, false);
			}
		} else {
			// сумка не пустая
			log.info("Keeper is not empty. Disable cash devices");

			keeper = CashManager.getInstance().disable();

			Pack pack = Session.getInstance().getPack();
			pack.setFraud(true);

			processPayment(keeper, UserCase.Ok, false);
		}
	}

	/**
	 * The keeper is added to the Z-report snapshot before the empty check, so an empty keeper is
	 * recorded there, reported as "#001" and ends processing without a payout.
	 */
	protected final void processPayment(Keeper k, UserCase result, boolean isTimeout) {
		log.info("Begin process payment, action=" + result + ", timeout=" + isTimeout);

		final ServiceZReportStorage reportStorage = ServiceZReportStorage.getInstance();
		reportStorage.getCurrentSnapshot().addZCashSum(k);

		if (k.getSum().isEmpty()) {
			ProblemNotifier.notifyProblem("#001");
			log.error("Double click?");
			return;
		}

		Session session = Session.getInstance();
		Pack pack = session.getPack();
		pack.setTimeout(isTimeout);

		pack.setKeeper(k);

		SumResult sumResult = null;
		// Undrawn-funds and part payments use calculateDirect on the deposited cash; every other
		// payment uses the regular calculate.
		if (!pack.isUndrawnFundsSum() && !pack.isPartPaySum()) {
			sumResult = this.sumCalculator.calculate(k);
		} else {
			sumResult = this.sumCalculator.calculateDirect(k);
		}

		if ("AMOUNT".equalsIgnoreCase(AppDefaults.getInstance().getStringValue("distribution_income_uniform", "FACTUAL"))) {
			// When distribution is set to "AMOUNT" and the user entered a different sum on the
			// diff screen, the distributed sum is out plus commission. For example, an out of 950
			// and a commission of 50 give 1000.
			if (this.sumCalculator.getMaxDiffSum() != null && !this.sumCalculator.getMaxDiffSum().isEmpty()) {
				// логируем и устанавливаем распределённую сумму
				Sum distrib = sumResult.getOut().add(sumResult.getCommission());
				log.info("Set distribution sum " + distrib);
				sumResult.setDistributed(distrib);
			}
		}

		PackPayments.subtractCommService(sumResult);

		Sum divSum = pack.getService().getDivideSum();
		Sum os = pack.getOperationSum();
		// The pack counts as fixed-sum whenever it carries a non-empty operation sum.
		pack.setFixedSum(os != null && !os.isEmpty());

		if (UserCase.Ok.equals(result)) {
			boolean needDistributeSums = false;

			List<SumResult> calculateList = null;
			// Reads as: an operation sum, or (no divide sum or not exactly one payment, without
			// split group commission), or a provider fee, or part pay. Within that branch, only a
			// single payment with both an operation sum and a divide sum, no fee and no part pay
			// is regrouped. The remaining cases, which have no operation sum, fee or part pay, are
			// distributed and split when the service divides group commission.
			if (!SumUtil.isEmptySum(os) || (!SumUtil.hasSum(divSum) || pack.getPayments().size() != 1) && !service.isGroupPaymentDividedCommission()
					|| pack.getProviderFee() != null || pack.isPartPaySum()) {
				if (SumUtil.hasSum(os) && SumUtil.hasSum(divSum) && pack.getPayments().size() == 1
						&& pack.getProviderFee() == null && !pack.isPartPaySum()) {
					needDistributeSums = true;
					sumResult = this.sumCalculator.calculateGroup(k);
					if (service.isGroupPaymentDividedCommission()) {
						calculateList = this.sumCalculator.calculateGroupSplit(k);
					}
				}
			} else {
				needDistributeSums = true;
				if (service.isGroupPaymentDividedCommission()) {
					calculateList = this.sumCalculator.calculateSplit(k);
				}
			}

			if (needDistributeSums) {
				// With split group commission, the per-payment results are applied and the payout
				// starts at once, skipping the single and multi handling below.
				if (service.isGroupPaymentDividedCommission()) {
					PackPayments.applyCalculatedSums(pack, calculateList);
					pack.setSumResult(sumResult);

					pack.setCancel(false);
					runPayout(environment);
					return;
				}
				// Otherwise the out sum is split by the service's divide sum.
				if (divSum != null && !divSum.isEmpty()) {
					PackPayments.splitPaymentSum(divSum, sumResult.getOut());
				}
			}

			log.info("Pack size: " + pack.getPayments().size());

			// A single payment receives the out sum directly; a group has the total spread over
			// its payments.
			if (pack.getPayments().size() == 1) {
				log.info("Process single operation pack");
				Payment p = pack.getPayments().get(0);
				p.setSumOut(sumResult.getOut());
				pack.setSumResult(sumResult);
			} else {
				log.info("Process multi operation pack");
				pack.setSumResult(sumResult);
				PackPayments.distributeSum(pack, sumResult);
			}

			pack.setCancel(false);
		} else {
			// all canceled

			sumResult.setChange(sumResult.getIncome());
			// On cancellation the whole income becomes change, every out and commission figure is
			// zeroed, service commission is dropped and the payment sums are reset.
			sumResult.setCommission(new Sum());
			sumResult.setOut(new Sum());
			sumResult.setOutProv(new Sum());
			sumResult.setCommService(null);// отменили оплату, уберем сервисную коммиссию

			PackPayments.resetPaymentSums(pack);
			pack.setSumResult(sumResult);
			pack.setCancel(true);
		}

		runPayout(environment);

	}

	// без монетоприёмника дополняем сумму до кратной номиналу первой купюры схемы
	private static Sum roundToNominal(Sum requireSum) {
		if (requireSum != null) {
			// Rounding applies only when no coin validator is registered, and it uses the scheme's
			// first banknote.
			if (ValidatorRegistry.getInstance().getCoinValidator() == null) {
				CashUnit[] units = CashSchemeRegistry.forConfiguredCurrency().getBanknotes();
				if (units != null && units.length > 0) {
					// For example, with a first nominal of 50 basic units and a required 120, the
					// remainder is 20, so 30 is added to give 150. An exact multiple is left
					// unchanged.
					int ost = requireSum.getBasicSum() % units[0].getNominal().getBasicSum();
					if (ost > 0) {
						Sum diff = units[0].getNominal().sub(new Sum(ost));
						requireSum = requireSum.add(diff);
					}
				}
			}
			return requireSum;
		}
		return null;
	}

	/**
	 * Refused when the pack has a fixed operation sum or a provider fee; in those cases only the
	 * screen callback runs. Otherwise devices are disabled into the keeper field, which
	 * DiffScreenListener later takes. The diff screen gets the deposited sum and the unrounded
	 * required sum, and if showing it fails, devices come back on and the field is cleared.
	 */
	private void editMaxSum() {
		Session session = Session.getInstance();
		Pack pack = session.getPack();
		if (pack.getOperationSum() != null && (!pack.getOperationSum().isEmpty())) {
			log.info("Operation sum is set. Can't to edit max sum");
			PaymentHelper.runIfPresent(cancelAction);
			return;
		}

		if (pack.getProviderFee() != null) {
			log.info("Provider fee is set, can't edit max sum");
			PaymentHelper.runIfPresent(cancelAction);
			return;
		}

		keeper = CashManager.getInstance().disable();
		PaymentHelper.runIfPresent(cancelAction);

		try {
			PaymentHelper.showSumDiffScreen(new DiffScreenListener(), diffScreen, environment, context, keeper.getSum(), noRoundingSum);
		} catch (Exception ex) {
			log.error(ex, ex);
			enableCashManager(keeper);
			keeper = null;
		}
	}

	/**
	 * Unlike isAvailable, a non-empty live keeper refuses the redirect without touching devices.
	 * Only an empty one is disabled and checked again, and cash found at that point turns devices
	 * back on and refuses.
	 */
	@Override
	public final boolean canRedirect() {
		Keeper k = CashManager.getInstance().getKeeper();
		log.info("canRedirect: Request for permission to redirect from PaymentModule");

		if (k == null || k.getSum().isEmpty()) {
			// сумка пустая, можно запросить у транспорта состояние баланса

			log.info("canRedirect: Keeper is empty. Disable cash devices");
			k = CashManager.getInstance().disable();

			if (k == null || k.getSum().isEmpty()) {
				log.info("canRedirect: Keeper is empty. Process redirect");
				return true;
			} else {
				log.info("canRedirect: Current keeper is not empty");

				// сумка не пустая, переобрабатываем события
				enableCashManager(k);

				return false;
			}

		} else {
			log.info("canRedirect: Current keeper is not empty. Skip redirect");
			return false;
		}
	}

	/**
	 * Null-tolerant maximum: returns the non-null argument when one is null, and null when both
	 * are.
	 */
	private static Sum pickMax(Sum minSum1, Sum minSum2) {
		if (minSum1 != null)
			if (minSum2 != null)
				return minSum1.compareTo(minSum2) > 0 ? minSum1 : minSum2;
			else
				return minSum1;
		else
			return minSum2;
	}

	/**
	 * Null-tolerant minimum with the same null handling as pickMax.
	 */
	private static Sum pickMin(Sum maxSum1, Sum maxSum2) {
		if (maxSum1 != null)
			if (maxSum2 != null)
				return maxSum1.compareTo(maxSum2) < 0 ? maxSum1 : maxSum2;
			else
				return maxSum1;
		else
			return maxSum2;
	}

	/**
	 * The reported value is not used. The reaction runs on the Swing thread: with the property
	 * fraud.block-on-payment set to true, the pack is only flagged and the payment continues;
	 * otherwise blockPayment ends it.
	 */
	final class FraudObserver implements ValueListener {
		public final void onValue(final Integer value) {
			log.error("Fraud Detected. Block payment");

			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					if (AppDefaults.getInstance().getBooleanProperty("fraud.block-on-payment", false)) {
						Session.getInstance().getPack().setFraud(true);
					} else {
						blockPayment();
					}
				}
			});
		}
	}

	final class SumScreenListener extends ScreenAdapter {
		private PaymentModule2 owner = PaymentModule2.this;

		SumScreenListener() {
		}

		@Override
		public final void onAction(String id, Map<String, Object> data, Runnable cancel) {
			// Actions are handled only when no module is current or the current one has type 3;
			// anything else is ignored.
			Module current = owner.context.getModuleStore().getModule();

			if (current == null || current.getType() == 3) {
				// если запущена транспортная команда - очищать данные здесь нельзя
				log.info("Action on sum screen: " + id);
				owner.cancelAction = cancel;

				// For a cash-back card, devices are disabled into the keeper field first. The PIN
				// popup times out after the lesser of 40 seconds and the inactivity timeout minus
				// 5, so a timeout of 30 gives 25. If the service does not allow the scheme,
				// devices resume at once.
				if (ActionType.isCbc(id)) {

					owner.keeper = CashManager.getInstance().disable();
					log.info("Keeper: " + owner.keeper);
					if (PaymentSchemas.isCashSchemaApplicable(owner.service, !owner.keeper.getCashSum().isEmpty())) {
						owner.pinCodeScreen.init(owner.environment.getLocale());
						CustomPopupDialog popup = new CustomPopupDialog(owner.pinCodeScreen,
								Math.min(40, owner.getInactivityTimeout() - 5), null, true);
						popup.addListener(new PinCodeDialogListener());
						owner.context.showDialog(popup);
					} else {
						log.info("CBC disable for this service ");
						enableCashManager(owner.keeper);
						PaymentHelper.runIfPresent(cancel);
					}
				} else if (ActionType.isExit(id)) {
					owner.cancel(new ContextAction(owner.context, 2));
				} else if (ActionType.isPrev(id)) {
					// Back goes to the template module when one exists and is not ready; otherwise
					// it goes to the input module.
					Restorable parent;	
					if (owner.environment.getTemplateModule() != null && !owner.environment.getTemplateModule().isReady())		{	
							parent = owner.environment.getTemplateModule();
					} else {	
							parent = owner.environment.getInputModule();
					}
					owner.cancel(new RestoreAction(parent));
				} else if (ActionType.isNext(id)) {
					// Next pays with whatever the disabled keeper holds, and the sufficiency check
					// is left to the screen.
					Keeper keeper = CashManager.getInstance().disable();
					owner.processPayment(keeper, UserCase.Ok, false);
				} else if (ActionType.isPayPart(id)) {
					Keeper keeper = CashManager.getInstance().disable();
					log.info("ActionType.PayPart");
					Session.getInstance().getPack().setPartPaySum(true);
					owner.processPayment(keeper, UserCase.Ok, false);
				} else if (ActionType.isCommission(id)) {
					// The commission panel receives the calculation for the live keeper and the
					// screen data. A failed personal-number lookup is only logged, and devices are
					// disabled into the keeper field while the popup is open.
					if (owner.commissionPanel == null) {
						PaymentHelper.runIfPresent(cancel);
					} else {
						SumResult sr = owner.sumCalculator.calculate(CashManager.getInstance().getKeeper());
						Map<String, Object> dt = new HashMap<String, Object>();
						dt.put("env", owner.environment);
						dt.put("sr", sr);
						dt.put("pack", Session.getInstance().getPack());
						if (CashManager.getInstance().getKeeper() != null)
							dt.put("keeper-sum", CashManager.getInstance().getKeeper().getSum());
						dt.put("screen-data", data);
						try {
							dt.put("pernumbers",
									ReferenceManager.getInstance().getPersonalNumbers(owner.environment.getMenuItem().getService()));
						} catch (ReferenceException e) {
							log.error(e);
						}
						owner.commissionPanel.init(new CompleteInit(null, owner.environment.getMenuItem().getService(),
								owner.environment.getMenuItem().getCommission(), sr, dt, owner.environment.getLocale(),
								owner.environment.getDateOfStartPayment(), "CASH",
								owner.environment.getMenuItem(), owner.environment.getAllowedNotes(), owner.environment.getAllowedCoins()));

						// Closing this popup goes through PinCodeDialogListener, which re-enables
						// devices with the held keeper on a null result.
						owner.keeper = CashManager.getInstance().disable();

						CustomPopupDialog popup = new CustomPopupDialog(owner.commissionPanel,
								Math.min(30, owner.getInactivityTimeout() - 5));

						popup.addListener(owner.new PinCodeDialogListener());
						owner.context.showDialog(popup);
					}
				} else if (ActionType.isEdit(id)) {
					owner.editMaxSum();
				} else if (ActionType.isSMSSuccess(id)) {
					// A checked box (value "1") sets the point's SMS cost and anything else clears
					// it. Devices are stopped and restarted around the change so the calculator
					// update takes effect with them off.
					Sum smsSum = null;
					if (data.get("sms-check") != null) {
						InputElement ie = (InputElement) data.get("sms-check");
						if ("1".equals(ie.getValue())) {
							smsSum = SmsSuccessVerifier.getSmsCost(owner.environment.getPoint());
						}
					}
					owner.keeper = CashManager.getInstance().disable();
					log.info("Chanhe sms-success checkbox. sms cost=: " + smsSum);
					owner.sumCalculator.setSmsSum(smsSum);
					Keeper keep = owner.keeper;

					// включить обратно все устройства
					owner.enableCashManager(keep);
					PaymentHelper.runIfPresent(cancel);
				} else {
					ProblemNotifier.notifyProblemOnce("Unknown action on sumscreen: " + id);
				}
			}
		}

		public final void onLocale(Locale locale) {
			owner.environment.setLocale(locale);
		}

		public final void onRedirect(int serviceId) {
			owner.redirectToService(serviceId);
		}
	}

	/**
	 * A null result means the popup was closed: devices resume with the held keeper, the field is
	 * cleared and the popup is hidden. A string result is a PIN, which is run through
	 * CbcActivationTask on the cheque context while the keeper stays held.
	 */
	final class PinCodeDialogListener implements CustomDialogListener {
		private PaymentModule2 owner = PaymentModule2.this;

		PinCodeDialogListener() {
		}

		public final void onClose(Object result) {
			PaymentHelper.runIfPresent(owner.cancelAction);
			if (result == null) {
				log.info("Close pincode screen");

				PaymentHelper.runIfPresent(owner.cancelAction);

				owner.enableCashManager(owner.keeper);
				owner.keeper = null;

				owner.context.getShell().showPopup(null);
			} else {
				String code = (String) result;
				log.info("Input pincode received");

				PaymentHelper.runIfPresent(owner.cancelAction);

				owner.context.getChequeContext().execute(owner.new CbcActivationTask(code));
			}
		}
	}

	final class CbcActivationTask implements Task2 {
		private PaymentModule2 owner;
		private final String pin;

		CbcActivationTask(String pin) {
			owner = PaymentModule2.this;

			this.pin = pin;
		}

		public final String getTitle() {
			return LocalizedMessages.get("Request.cbc.wait");
		}

		/**
		 * The limit is the service limit's maximum when set, otherwise maxInputSum. An empty
		 * limit, or a keeper already at or above it, yields an ErrSum result without a server
		 * call.
		 */
		public final Object execute() {
			Object result = null;
			Sum maxSum = owner.serviceLimit != null ? owner.serviceLimit.getMaxSum() : owner.maxInputSum;
			if (maxSum == null || maxSum.isEmpty()) {
				log.info("Max sum is not specify. Return error");
				result = new ActivationResult(ActivationResultType.ErrSum, 0, null);
			} else {
				if (maxSum.compareTo(owner.keeper.getSum()) <= 0) {
					log.info("Keeper reached max sum. Return error. Max=" + maxSum + ", keeper=" + owner.keeper.getSum());
					result = new ActivationResult(ActivationResultType.ErrSum, 0, null);
				} else {
					// The card is activated only for the room left under the limit. For example, a
					// limit of 15000 with 5000 deposited requests 10000.
					Sum rest = maxSum.sub(owner.keeper.getSum());
					log.info("Maximum nominal: " + maxSum);
					log.info("Allowed rest: " + rest);

					// A ConnectorException is returned as the result rather than thrown, so
					// onComplete treats it as a network error.
					try {
						result = owner.context.getClientInterface().acivateCashBackCard(pin, new Sum(), maxSum.sub(owner.keeper.getSum()),
								SequenceManager.nextValue("cbcard"));
					} catch (ConnectorException ex) {
						result = ex;
					}
				}
			}

			return result;
		}

		/**
		 * Any result other than an ActivationResult maps to the network error text. On success, a
		 * card with the returned rest and operation id joins the held keeper and devices resume.
		 * Other errors show a message keyed by the error type, and ErrorDialogTask resumes devices
		 * when it closes.
		 */
		public final void onComplete(Object result) {
			log.info("Result: " + result);
			String errMsg;
			if (!(result instanceof ActivationResult))
				errMsg = LocalizedMessages.get("Request.cbc.err." + ActivationResultType.ErrNetwork, owner.environment.getLocale());
			else {
				ActivationResult ar = (ActivationResult) result;
				if (ar.getError() == ActivationResultType.Ok) {
					CashBackCard c = CashSchemeRegistry.forConfiguredCurrency().getCashBackCard();
					c.setNominal(ar.getRest());
					c.setRef(ar.getIdOperation());

					owner.keeper.addCashBackCard(c);

					// включить обратно все устройства
					owner.enableCashManager(owner.keeper);
					owner.keeper = null;

					return;
				}
				errMsg = LocalizedMessages.get("Request.cbc.err." + ar.getError(), owner.environment.getLocale());
			}

			// вывод сообщения об ошибке
			EventQueue.invokeLater(new ErrorDialogTask(errMsg));
		}
	}

	final class DiffScreenListener extends ScreenAdapter {
		private PaymentModule2 owner;

		private DiffScreenListener() {
			owner = PaymentModule2.this;
		}

		/**
		 * The held keeper and its sum are read, and the field is cleared before branching. Only
		 * Edit puts the keeper back, because the diff screen stays open.
		 */
		public final void onAction(String id, Map<String, Object> data, Runnable cancel) {
			owner.cancelAction = cancel;

			Keeper keep = owner.keeper;
			Sum sum = owner.keeper.getSum();

			owner.keeper = null;
			PaymentHelper.runIfPresent(cancel);

			if (ActionType.isPrev(id)) {
				owner.enableCashManager(keep);
				owner.context.showScreen(new KeyboardFocusContentScreen(owner.sumScreen));
			} else if (ActionType.isExit(id)) {
				owner.enableCashManager(keep);
				owner.cancel(new ContextAction(owner.context, 2));
			} else if (ActionType.isNext(id) || ActionType.isPayPart(id)) {
				// The typed amount becomes the calculator's diff sum. An amount equal to the
				// deposited sum, or one that fails to parse, leaves null, which clears any earlier
				// diff.
				Sum diffSum = null;

				Object element = data.get("diff-sum");
				if (element instanceof InputElement) {
					InputElement ie = (InputElement) element;
					try {
						diffSum = new Sum(Double.parseDouble(ie.getValue()));
						if (diffSum.equals(sum)) {
							diffSum = null;
						}
					} catch (Exception ex) {
						log.error(ex, ex);
					}
				}

				log.info("User diff sum: " + diffSum);
				owner.sumCalculator.setMaxDiffSum(diffSum);

				owner.enableCashManager(keep);
				// Pay part restarts devices, then disables them again at once to take the keeper
				// for processPayment.
				if (ActionType.isPayPart(id)) {
					Keeper keeper = CashManager.getInstance().disable();
					owner.processPayment(keeper, UserCase.Ok, false);
				} else {
					owner.context.showScreen(new KeyboardFocusContentScreen(owner.sumScreen));
				}
			} else if (ActionType.isEdit(id)) {
				owner.keeper = keep;

				Object element = data.get("diff-sum");
				if (element instanceof InputElement) {
					InputElement ie = (InputElement) element;
					try {
						// The preview uses a throwaway keeper holding one cash-back card of the
						// typed sum, so calculateNoOperation can show the result without touching
						// the real deposit.
						Sum diffSum = new Sum(Double.parseDouble(ie.getValue()));
						Keeper k = new Keeper();
						k.addCashBackCard(new CashBackCard(0, diffSum));
						SumResult sr = owner.sumCalculator.calculateNoOperation(k);
						owner.diffScreen.updateData(Collections.singletonMap("sum-result", sr));
					} catch (Exception ex) {
						log.error(ex, ex);
					}
				}
			}
		}

		public final void onRequest(String id) {
			Map<String, Object> data = new HashMap<String, Object>();
			// An empty, null or "0" id shows the whole deposited sum as the rest and marks it as
			// not payable.
			if (id == null || id.isEmpty() || "0".equals(id)) {
				data.put("#distrib-rest", owner.keeper.getSum());
				data.put("#distrib-can-pay", Boolean.FALSE);
			} else {
				Pack pack = Session.getInstance().getPack();

				Sum sum = new Sum(Double.parseDouble(id));
				double minValue = 1;
				Sum sumCom = CommissionCalculator.calcRatedCommission(sum, minValue, pack.getCommission(),
						pack.getService().getMinComm(), pack.getService().getCommission(),
						owner.environment.getDateOfStartPayment(), "CASH",
						owner.environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());

				// The rest is the deposit minus calcRatedCommission for the typed amount, and is
				// shown as 0 when negative. For example, a deposit of 1000 against a computed 1050
				// shows 0 and cannot pay.
				Sum resultSum = new Sum(owner.keeper.getSum().sub(sumCom));

				data.put("#distrib-rest", resultSum.getBasicSum() >= 0 ? resultSum : new Sum(0));
				data.put("#distrib-can-pay", resultSum.getSum() >= 0);
			}

			owner.diffScreen.updateData(data);
		}
	}

	/**
	 * Shows an activation error on the event thread; closing it restarts devices with the held
	 * keeper and clears the field.
	 */
	final class ErrorDialogTask implements Runnable {
		private final String message;

		public ErrorDialogTask(String text) {
			message = text;
		}

		public final void run() {
			DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, message, 10,
					DC.cases(1, environment.getLocale()), UserCase.Ok);

			ds.addListener(new DialogListener() {

				public void dialogClosed(UserCase userCase) {
					enableCashManager(keeper);
					keeper = null;
				}
			});
			context.showDialog(ds);
		}
	}
}
