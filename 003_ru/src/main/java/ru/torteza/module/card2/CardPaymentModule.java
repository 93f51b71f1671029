/*
 * Runs a bank-card payment for the session pack through the POS device. If the pack has neither an
 * operation sum nor per-payment sums, a numeric sum screen is shown first. On confirmation it
 * stores the sum and goes on to processOperation. processOperation picks how commission is
 * computed, and startCashless starts a CashlessOperation. CardResultListener then records the
 * charge in the pack and opens the processing module. CardEventListener, attached only when the
 * terminal is online, switches the insert-card, PIN and wait screens. Errors show a dialog whose
 * closing cancels back to the context. The environment, sumData and breakJob fields are shared by
 * these steps, and runPayment must set environment before any of them run.
 */
package ru.torteza.module.card2;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.action.ContextAction;
import ru.torteza.action.RestoreAction;
import ru.torteza.app.AppServices;
import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.LogChannels;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.MainContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.ActivityEmulator;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.CommonDynamicScreen;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.input.model.field.text.VoidFormatter;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.PackPayments;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.payment.BasePaymentModule;
import ru.torteza.operation.CashlessData;
import ru.torteza.pos.CardPaymentResult;
import ru.torteza.pos.CashlessOperation;
import ru.torteza.pos.PosDevice;
import ru.torteza.pos.PosResultListener;
import ru.torteza.pos.ProgressListener;
import ru.torteza.pos.TortezaPosException;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.SumUtil;

public final class CardPaymentModule extends BasePaymentModule {

	/**
	 * Decor paths: CARD_DECOR decorates the sum screen, and the others are passed to
	 * showInfoScreen for the "card/info" screen.
	 */
	private static final String CARD_DECOR = "card";
	private static final String POS_SCREEN = CARD_DECOR + "/pos";
	private static final String INSERT_SCREEN = CARD_DECOR + "/insert";
	private static final String PIN_SCREEN = CARD_DECOR + "/pin";
	private static final String TAKE_SCREEN = CARD_DECOR + "/take";

	/**
	 * SUM_KEY is both the numeric field id and the key of its value in sumData and in action data.
	 * The two keys below carry the commission preview that onRequest pushes to the dynamic screen.
	 */
	private static final String SUM_KEY = "sum";
	private static final String SUM_COMM_KEY = "sum_comm";
	private static final String SUM_WRITE_OFF_KEY = "sum_write_off";

	private static final Logger LOG = LogChannels.payLogger;
	/**
	 * Fetched once per module instance. Every operation start and every break request goes through
	 * this device.
	 */
	private final PosDevice posModule = AppServices.getPos();
	/**
	 * Reused for every run. runPayment sets its localized text, and it is shown on the
	 * PROCESS_ONLINE event.
	 */
	private final WaitScreen waitScreen = ComponentFactory.getInstance().createWaitScreen("");

	/**
	 * Set only when an offline operation starts in a MainContext, otherwise null. Stopped on
	 * cancel and on a successful result.
	 */
	private ActivityEmulator breakJob;
	/**
	 * Prefill data for the sum screen, rebuilt only when runPayment takes the sum-entry branch.
	 */
	private Map<String, Object> sumData;

	/**
	 * Creates the module.
	 * @param context
	 */
	public CardPaymentModule(AppContext context) {
		super(context);
	}

	@Override
	public final void runPayment(Environment environment, CommonSumScreen sumScreen, KeeperListener externalObserver) {
		this.environment = environment;
		this.context.addModuleListener(this);

		// Cleared so that a later cancel only stops a watcher started in this run.
		breakJob = null;
		Pack pack = Session.getInstance().getPack();

		waitScreen.setText(LocalizedMessages.get("Dialog.wait", environment.getLocale()));

		Sum opr = pack.getOperationSum();
		List<Sum> packSums = PackPayments.getOperationSums(pack);
		// The sum screen is used only when both sources of a sum are missing. Otherwise opr may
		// still be empty, and processOperation then works from the pack's per-payment sums.
		if (SumUtil.isEmptySum(opr) && packSums == null) {
			sumData = new HashMap<String, Object>();
			LOG.info("Purchase sum is not set, open numeric screen");
			{ // set recommended amount
				Sum recommendedSum = Session.getInstance().getPack().getRecommendedSum();
				LOG.info("Recommended sum: " + recommendedSum);
				if (recommendedSum != null) {
					// Prefills the field with the recommended sum's basic value divided by 100.
					sumData.put(SUM_KEY, new InputElement("sum", "sum", String.valueOf(recommendedSum.getBasicSum() / 100))); //$NON-NLS-1$
				}
			}
			showSumScreen();
		} else { // if sum set - process operation
			processOperation(opr);
		}
	}

	@Override
	public final void cancel(Action2 intent) {
		cancelBreakWatcher();
		if (intent != null) {
			intent.execute();
		} else {
			new ContextAction(context).execute();
		}
	}

	/**
	 * Shows the screen for entering the purchase sum.
	 */
	private void showSumScreen() {
		try {
			CommonScreen screen = CommonScreenStore.getScreen("digital", CARD_DECOR);
			screen.setListener(new SumScreenListener(screen));
			Pack pack = Session.getInstance().getPack();
			// The description is built from the pack's service limits, and sumData supplies the
			// prefilled value.
			screen.init(createSumScreenDescription(environment.getLocale(), pack.getService()), InputScreenHelper.createScreenInit(environment, sumData));
			context.showScreen(new KeyboardFocusContentScreen(screen));
		} catch (InitException ex) {
			// Failing to build the screen abandons the payment and returns to the context.
			cancel(null);
			LOG.info("Error creating sum screen", ex);
		}
	}

	/**
	 * Builds a one-field screen: a numeric "sum" with up to 5 integer and 2 decimal digits,
	 * entered on a digital keyboard with '.' as separator. Filter, formatter and modificator are
	 * void, and a single range validator applies.
	 */
	private static ScreenDescription createSumScreenDescription(Locale locale, Service s) {
		ScreenDescription description = new ScreenDescription("digital");

		description.setTitle(LocalizedMessages.get("Module.payment.card.set-sum.title", locale));
		// The decor comes from application defaults and falls back to "commission".
		description.setDecor(AppDefaults.getInstance().getProperty("Module.payment.card.sum-set.screen.decor", "commission")); //$NON-NLS-1$ //$NON-NLS-2$
		description.setButtons(null);

		NumericField numericField = new NumericField();
		numericField.setId(SUM_KEY);
		numericField.setUnitCount(5);
		numericField.setDecimalCount(2);
		numericField.setKeyboard(new Keyboard(KeyboardType.Digital, '.'));
		numericField.setFlags(2);
		numericField.setFilter(new VoidFilter());
		numericField.setDataFormatter(new VoidFormatter());
		numericField.setModificator(new VoidModificator());

		// Both bounds start at 1, so without a service the only accepted value is 1.
		double minSum = 1;
		double maxSum = 1;

		if (s != null) {

			if (s.getMaxSum() != null) {
				maxSum = s.getMaxSum().getSum();
			}
			if (s.getMinSum() != null) {
				minSum = s.getMinSum().getSum();
			}

			// A limit with payment schema 2 overrides the service min and max. If several match,
			// the last one in the list wins. Example: service range 10..15000 and a matching limit
			// of 100..5000 give 100..5000. Both sums of a matching limit are read without a null
			// check.
			if (s.getLimits() != null) {
				for (ServiceLimit limit : s.getLimits()) {
					if (limit.getPaymentSchema() == 2) {
						maxSum = limit.getMaxSum().getSum();
						minSum = limit.getMinSum().getSum();
					}
				}
			}

		}

		// The bounds are narrowed to float for the range check, while the help text below shows
		// the double values.
		numericField.setValidator(new NumericRangeValidator(Collections.singletonList(//
						new Range((float) minSum, (float) maxSum))));

		numericField.setTitle(LocalizedMessages.get("Module.payment.card.set-sum.message", locale)); //$NON-NLS-1$
		numericField.setHelp(MessageFormat.format(LocalizedMessages.get("Module.payment.card.set-sum.help", locale), //$NON-NLS-1$
						minSum, maxSum));
		description.setSequence(new FieldSequence(Collections.singletonList(numericField)));
		return description;
	}

	/**
	 * Listener of the sum input screen.
	 */
	final class SumScreenListener extends ScreenAdapter {
		private final CommonDynamicScreen dynamicScreen;

		/**
		 * Only a CommonDynamicScreen can receive preview updates. For any other screen the preview
		 * in onRequest is computed but not shown.
		 */
		SumScreenListener(CommonScreen screen) {
			if (screen instanceof CommonDynamicScreen) {
				dynamicScreen = (CommonDynamicScreen) screen;
			} else {
				dynamicScreen = null;
			}
		}

		@Override
		public final void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
			LOG.info("Action on sum screen: " + action); //$NON-NLS-1$
			if ("next".equalsIgnoreCase(action)) { //$NON-NLS-1$
				// save purchase amount in - get value from user
				Sum opr = new Sum(Double.parseDouble(((InputElement) data.get(SUM_KEY)).getValue()));
				// Saved on the pack before processing, so a later runPayment on the same pack goes
				// straight to processOperation.
				Session.getInstance().getPack().setOperationSum(opr);
				processOperation(opr);
			} else if ("exit".equalsIgnoreCase(action)) { //$NON-NLS-1$
				LOG.info("User select cancel");
				cancel(new ContextAction(context));
			} else if ("prev".equalsIgnoreCase(action)) { //$NON-NLS-1$
				LOG.info("User select back");
				cancel(new RestoreAction(environment.getInputModule()));
			}
		}

		@Override
		public final void onRequest(String arg) {
			Map<String, Object> m = new HashMap<String, Object>();
			// Only the exact string "0" counts as zero. Text such as "0.00" is parsed and priced.
			if (arg != null && !arg.isEmpty() && !"0".equals(arg)) {
				Sum opr = new Sum(Double.parseDouble(arg));
				LOG.info("Sum purchase: " + opr); //$NON-NLS-1$

				// purchase
				Pack pack = Session.getInstance().getPack();

				Sum in = CommissionCalculator.calcRatedCommission(opr, 1.0, pack.getCommission(), pack.getService().getMinComm(), pack.getService().getCommission(), environment.getDateOfStartPayment(), //
							"BANKCARD", environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee()); //$NON-NLS-1$
				LOG.info("Sum in: " + in); //$NON-NLS-1$

				m.put(SUM_COMM_KEY, in.sub(opr));
				m.put(SUM_WRITE_OFF_KEY, in);
			} else {
				// Null, empty or "0" input shows zero commission and zero write-off.
				m.put(SUM_COMM_KEY, new Sum());
				m.put(SUM_WRITE_OFF_KEY, new Sum());
			}
			if (dynamicScreen != null) {
				dynamicScreen.updateData(m);
			}
		}
	}

	/**
	 * Calculates the sum with commission and starts the cashless operation.
	 *
	 * @param opr
	 */
	private void startPayment(Sum opr) {
		Pack pack = Session.getInstance().getPack();
		Sum in = CommissionCalculator.calcRatedCommission(opr, 1.0, pack.getCommission(), pack.getService().getMinComm(), pack.getService().getCommission(), environment.getDateOfStartPayment(), //
					"BANKCARD", environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee()); //$NON-NLS-1$
		startCashless(opr, in, false);
	}

	/**
	 * The amount sent to the terminal is the total with commission, in the configured currency.
	 * The listener keeps both sums so the result can be split into purchase and commission.
	 * Failing to start the operation shows an error dialog that cancels on close.
	 */
	private void startCashless(Sum opr, Sum in, boolean groupComm) {
		try {
			LOG.info("Sum in: " + in); //$NON-NLS-1$
			LOG.info("Sum purchase: " + opr); //$NON-NLS-1$
			String currency = CashSchemeRegistry.forConfiguredCurrency().getCurrencyCode();

			LOG.info("Event supported: " + posModule.isOnline()); //$NON-NLS-1$
			LOG.info("Start cashless operation"); //$NON-NLS-1$
			if (posModule.isOnline()) {
				// Online terminals report progress, and CardEventListener switches screens for
				// each step.
				posModule.startOperation(new CashlessOperation(in.getBasicSum(), currency, new CardResultListener(in, opr, groupComm), new CardEventListener()));
			} else {
				// Without progress events, the break watcher and a single control screen are set
				// up before the operation starts, so the screen is visible while the terminal
				// works.
				startBreakWatcher();
				showInfoScreen(POS_SCREEN, "Screen.pos.control");
				posModule.startOperation(new CashlessOperation(in.getBasicSum(), currency, new CardResultListener(in, opr, groupComm), null));
			}
		} catch (TortezaPosException e) {
			LOG.error("Error on add payment job", e);
			showErrorDialog(DialogType.Error, "Provider.card.error2", new DialogListener() {
				@Override
				public final void dialogClosed(UserCase actionId) {
					cancel(null);
				}
			});
		}
	}

	/**
	 * Only a MainContext has the executor the watcher needs. Elsewhere breakJob stays null and
	 * cancelBreakWatcher does nothing.
	 */
	private void startBreakWatcher() {
		if (context instanceof MainContext) {
			breakJob = new ActivityEmulator(LOG);
			((MainContext) context).getExecutor().submit(breakJob);
		}
	}

	private void cancelBreakWatcher() {
		if (breakJob != null) {
			// The reference is kept after the stop request, so a second cancel asks the same job
			// to stop again.
			breakJob.requestStop();
		}
	}

	/**
	 * Handles the result of the cashless operation.
	 */
	final class CardResultListener implements PosResultListener {

		private final Sum inSum;
		private final Sum purchaseSum;
		private final boolean groupComm;

		CardResultListener(Sum in, Sum opr, boolean groupComm) {
			this.inSum = in;
			this.purchaseSum = opr;
			this.groupComm = groupComm;
		}

		@Override
		public final void onResult(CardPaymentResult cardPaymentResult) {

			Pack pack = Session.getInstance().getPack();

			LOG.info("Card operation successfully completed: " + cardPaymentResult); //$NON-NLS-1$
			if (AppServices.getFiscalController() != null) {
				AppServices.getFiscalController().registerCashIn(inSum.getBasicSum() * 100);
			}
			UserAction.getInstance().update();

			// Reuses the pack's keeper if present. A new one is saved to the pack at the end, so
			// the pack always ends up with the keeper that holds this payback.
			Keeper keeper = new Keeper();
			if (pack.getKeeper() != null) {
				keeper = pack.getKeeper();
			}
			keeper.addPayback(inSum, false);

			Sum zeroSum = new Sum();
			// The commission slot is charged minus purchase, for example 103 - 100 = 3. The
			// provider fee is taken from the pack.
			SumResult sumResult = new SumResult(zeroSum, //
							inSum, //
							purchaseSum, //
							purchaseSum, //
							inSum.sub(purchaseSum), //
							zeroSum, //
							pack.getProviderFee(), //
							zeroSum//
			);

			pack.setSumResult(sumResult);
			pack.setPaymentTool(2);

			// For several payments the charge is split. Group commission recomputes each payment's
			// result from the divide split or from the pack's own sums. Otherwise the single
			// SumResult is distributed proportionally.
			if (pack.getPayments().size() > 1) {
				LOG.info("Processing multi operation pack (card)"); //$NON-NLS-1$

				if (groupComm) {
					Service service = pack.getService();
					List<Sum> sums;
					if (SumUtil.hasSum(service.getDivideSum())) {
						sums = PackPayments.splitOperationSumByDivide(pack);
					} else {
						sums = PackPayments.getOperationSums(pack);
					}

					List<SumResult> calculateList = CommissionCalculator.calcSumResults(//
									inSum, //
									keeper, //
									pack.getCommission(), //
									service.getCommission(), //
									service.getMinComm(), //
									sums, //
									inSum, //
									inSum, //
									null, //
									environment.getDateOfStartPayment(), //
									"BANKCARD", //
									environment.getMenuItem().isIgnoreMinMaxCommission(), //
									null);

					PackPayments.applyCalculatedSums(pack, calculateList);
				} else {
					PackPayments.distributeSum(pack, pack.getSumResult());
				}

				// Every payment in the pack gets the same card data.
				for (Payment payment : pack.getPayments()) {
					fillData(payment.getData(), cardPaymentResult);
				}
			} else {
				LOG.info("Processing single operation pack (card)"); //$NON-NLS-1$
				// Takes the first payment, so the pack must hold at least one. It receives the
				// purchase sum without commission.
				Payment single = pack.getPayments().get(0);
				single.setSumOut(purchaseSum);
				fillData(single.getData(), cardPaymentResult);
			}

			pack.setKeeper(keeper);

			// Arguments are the PAN, "-", the point id as text, three empty fields, the reference
			// number and the auth code. The terminal's receipt is attached raw.
			CashlessData cd = new CashlessData(cardPaymentResult.getPan(), "-", //
				Integer.toString(environment.getPoint().getId()), "", "", "", //
				cardPaymentResult.getRefNum(), cardPaymentResult.getAuthCode());
			cd.setRawCheque(cardPaymentResult.getReceipt());
			pack.setCashlessData(cd);

			context.showWait(null);

			// The watcher is stopped before the processing module takes over the screen.
			cancelBreakWatcher();
			environment.getProcessingModule().open(environment);
		}

		/**
		 * The auth code and RRN are written only when the terminal supplied them. The other keys
		 * are always written and replace existing entries. "curr" is stored as a plain currency
		 * code rather than an InputElement.
		 */
		private static void fillData(Map<String, Object> data, CardPaymentResult cardPaymentResult) {
			if (cardPaymentResult.getAuthCode() != null) {
				data.put("auth", new InputElement("auth", "Authorisation code", cardPaymentResult.getAuthCode()));
			}
			if (cardPaymentResult.getRefNum() != null) {
				data.put("rrn", new InputElement("rrn", "RRN", cardPaymentResult.getRefNum()));
			}
			data.put("curr", CashSchemeRegistry.forConfiguredCurrency().getCurrencyCode());
			data.put("merchant", new InputElement("merchant", "Merchant", cardPaymentResult.getMerchant()));
			data.put("terminal", new InputElement("terminal", "Terminal", cardPaymentResult.getTerminalId()));
			data.put("is-cashless", new InputElement("is-cashless", "Is cashless", "true"));
			data.put("account-client", new InputElement("account-client", "Account client", cardPaymentResult.getPan()));
		}

		@Override
		public final void onError(ErrorCause cause) {
			LOG.info("Error occurred while process payment job, cause: " + cause); //$NON-NLS-1$
			String messageId = "Provider.card.error." + cause.toString().toLowerCase(); //$NON-NLS-1$
			context.showWait(null);
			showErrorDialog(DialogType.Error, messageId, new DialogListener() {
				@Override
				public final void dialogClosed(UserCase actionId) {
					cancel(null);
				}
			});
		}
	}

	/**
	 * Shows the progress of the POS terminal operation.
	 */
	final class CardEventListener implements ProgressListener {
		@Override
		public final void onProgress(int arg) {

			UserAction.getInstance().update();
			switch (arg) {
			case 1:
				LOG.info("Event: WAIT_CARD");
				context.showWait(null);
				showInfoScreen(INSERT_SCREEN, "Screen.pos.card.enter");
				break;
			case 2:
				LOG.info("Event: ENTER_PIN");
				context.showWait(null);
				showInfoScreen(PIN_SCREEN, "Screen.pos.pin.enter");
				break;
			case 3:
				LOG.info("Event: PROCESS_ONLINE");
				context.showWait(waitScreen);
				break;
			default:
				LOG.info("Unknown event: " + arg);
			}
		}
	}

	/**
	 * The message is localized with the environment's locale, the dialog offers Ok, and the
	 * listener is attached before the dialog is shown.
	 */
	private void showErrorDialog(DialogType dialogType, String messageId, DialogListener listener) {
		DialogScreen dialogScreen = ComponentFactory.getInstance().createDialog(dialogType, LocalizedMessages.get(messageId, this.environment.getLocale()), //
						20, DC.cases(8), UserCase.Ok);
		dialogScreen.addListener(listener);
		context.showDialog(dialogScreen);
	}

	/**
	 * Shows the "card/info" screen with the given decor and localized message. Any action on it
	 * asks the terminal to break the running operation, if the terminal exposes an operation
	 * callback.
	 */
	private void showInfoScreen(String decor, String messageId) {
		try {
			CommonScreen screen = CommonScreenStore.getScreen("card/info", decor);
			screen.setListener(new ScreenAdapter() {
				@Override
				public final void onAction(String id, Map<String, Object> data, Runnable cancelListener) {
					LOG.info("User cancel operation");
					if (posModule.getOperationCallback() == null) {
						LOG.warn("POS terminal not supported break operation, nothing to do");
					} else {
						LOG.info("Do break operation");
						posModule.getOperationCallback().onDone();
					}
				}
			});
			InfoScreenDescription i = new InfoScreenDescription("card/info");
			Map<String, ButtonInit> map = new HashMap<String, ButtonInit>(1);
			// Prev and Exit share one ButtonInit, which is enabled only when the terminal offers a
			// callback to break the operation.
			ButtonInit buttonInit = new ButtonInit(null);
			buttonInit.setEnable(posModule.getOperationCallback() != null);
			map.put("Prev", buttonInit);
			map.put("Exit", buttonInit);
			i.setButtons(map);
			i.setInfo(LocalizedMessages.get(messageId, this.environment.getLocale()));
			screen.init(i, InputScreenHelper.createScreenInit(environment, new HashMap<String, Object>()));
			this.context.showScreen(new KeyboardFocusContentScreen(screen));
		} catch (InitException e) {
			LOG.error("Error on create screen", e);
			// Without a break callback the failure is only logged, and the terminal operation
			// continues with no screen. With one, the operation is broken and an error dialog then
			// cancels the payment.
			if (posModule.getOperationCallback() == null) {
				LOG.warn("POS terminal not supported break operation, nothing to do");
				return;
			}
			posModule.getOperationCallback().onDone();
			showErrorDialog(DialogType.Error, "Provider.card.error2", new DialogListener() {
				@Override
				public final void dialogClosed(UserCase actionId) {
					cancel(null);
				}
			});
		}
	}

	/**
	 * Chooses how to charge. Existing or divide-split sums with non-group commission are charged
	 * as one total through startPayment. Group-divided commission is computed over the list of
	 * sums and charged with groupComm true. With no sums, opr alone is charged.
	 */
	private void processOperation(Sum opr) {
		Pack pack = Session.getInstance().getPack();
		List<Sum> packSums = PackPayments.getOperationSums(pack);
		Sum divSum = pack.getService().getDivideSum();

		// A divide split is made only when the service has a divide sum, the pack has no sums yet
		// and no provider fee is set. packSums is then read from splitOperationSumByDivide.
		if (SumUtil.hasSum(divSum) && packSums == null && pack.getProviderFee() == null) {
			PackPayments.splitPaymentSum(divSum, opr);
			packSums = PackPayments.splitOperationSumByDivide(pack);
		}

		if ((packSums != null) && (!pack.getService().isGroupPaymentDividedCommission())) {
			startPayment(SumUtil.sumOf(packSums));
		} else {
			if (packSums != null) {
				// group commission for the payments in pack
				Sum in = CommissionCalculator.calcListMinCommission(packSums, pack.getCommission(), pack.getService().getCommission(), pack.getService().getMinComm(), environment.getDateOfStartPayment(), "BANKCARD", environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
				startCashless(SumUtil.sumOf(packSums), in, true);
			} else { // single payment without proportional sharing
				startPayment(opr);
			}
		}
	}

}
