/*
 * Drives the input stage of a payment: it shows an optional offer screen, optionally runs a
 * template step, and then hands control to the subclass's _start to collect the form data. From
 * that data it fills the session Pack (service, commission, payments, sums) and passes a sum
 * screen to the environment's payment module, sending a fiscal request first when the service
 * requires one. Back and cancel check whether the Pack's keeper still holds money; if so, a dialog
 * offers to continue or to pay the money out through the payout module. The module also turns
 * scanned barcodes into form data, redirects to other services, groups or menu items, and tells
 * registered ServiceIdListeners which service is active. The shared state is the Session
 * singleton's Pack, the env field and templateModule, so start must run before the other entry
 * points.
 */
package ru.torteza.module.input;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.action.ContextAction;
import ru.torteza.app.AppEnvironment;
import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.LogChannels;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.ServiceContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.currency.CurrencyConverter;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.utils.VSTemplateProcessor;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.hardware.device.cashin.ValidatorRegistry;
import ru.torteza.hardware.device.scanner.ScanDataListener;
import ru.torteza.hardware.device.scanner.ScannerBase;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.barcode.BarcodeData2;
import ru.torteza.input.model.field.barcode.BarcodeException;
import ru.torteza.input.model.field.barcode.BarcodeScanner;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.text.NumericExternalValidator;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.Module;
import ru.torteza.module.PackPayments;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.advanced.TaskAdapter;
import ru.torteza.module.input.calculate.CalculatorListener;
import ru.torteza.module.input.calculate.PaySumCalculator;
import ru.torteza.module.input.template.Lifecycle;
import ru.torteza.module.input.template.TemplateModule;
import ru.torteza.module.utils.managerpl.ServiceIdListener;
import ru.torteza.provider.ProviderVerifier;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.system.util.PathUtils;

public abstract class AbstractInputModule implements InputModule {

	/**
	 * Registered with ScannerBase while input is active. Each scanned code is parsed by the
	 * current barcodeScanner's parser, and the parsed elements are merged into the module's data.
	 */
	final class BarcodeListener2 implements ScanDataListener {
		private AbstractInputModule owner = AbstractInputModule.this;

		@Override
		public final void onData(String code) {
			owner.log.info("Received barcode: " + code);
			BarcodeScanner bs = owner.barcodeScanner;
			if (bs != null) {
				owner.log.info("Try to parce:");
				try {
					// A parse failure throws BarcodeException, which skips the merge and the
					// screen change below.
					BarcodeData2 bd = bs.getParser().parse(code);
					owner.log.info("Result: " + bd);
					owner.mergeData(StoreHelper.convertObj(bd.getElements()));
					// The scanner's onSuccess setting decides the next step: a refresh value
					// redraws the current screen with the merged data; any other value moves to
					// the next screen.
					if (BarcodeScanner.isRefresh(bs.getOnSuccess())) {
						owner.showCurrentScreen();
					} else {
						owner.showNextScreen();
					}
					return;
				} catch (BarcodeException be) {
					if (bs.isShowError()) {
						DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Module.input.barcode.error", owner.env.getLocale()), 10, DC.cases(8, owner.env.getLocale()), UserCase.Ok);
						owner.context.showDialog(dialog);
					}
					owner.log.error("Error on process barcode", be);
				}
			} else {
				owner.log.info("Parser is missing");
			}
		}

		@Override
		public final void onStatus(boolean inProcess) {
			if (inProcess) {
				WaitScreen dialog = ComponentFactory.getInstance().createWaitScreen(LocalizedMessages.get("barcode.stage.processing", owner.env.getLocale()));
				owner.context.showWait(dialog);
			} else {
				owner.context.showWait(null);
			}
		}

	}

	/**
	 * Receives the result of a fiscal request and resumes the payment. Exactly one of data (single
	 * payment) or payments (repeat) is expected to be non-null; that choice picks the path taken
	 * in handleData.
	 */
	final class PaymentCallback implements InputCallback {

		private final Environment environment;
		private final SumScreenDescription ssd;
		private final Map<String, Object> data;
		private final Sum oper;
		private final Service service;
		private final Commission comm;
		private final Locale locale;

		private List<Payment> payments;

		public PaymentCallback(Environment environment, SumScreenDescription ssd, Map<String, Object> data,
				List<Payment> payments, Sum oper, Service srv, Commission comm, Locale locale) {
			this.environment = environment;
			this.ssd = ssd;
			this.data = data;
			this.payments = payments;
			this.oper = oper;
			this.service = srv;
			this.comm = comm;
			this.locale = locale;
		}

		@Override
		public final void handleData(Map<String, Object> resData) {
			if (data != null) {
				data.putAll(resData);
				_startToPayment(environment, ssd, data, oper, service, comm);
			} else if (payments != null) {
				for (Payment payment : payments) {
					Payment p = payment;
					p.getData().putAll(resData);
				}
				_repeatToPayment(environment, ssd, payments, oper, service, comm);
			}
		}

		@Override
		public final void handleMessage(String messageId) {
			DialogScreen dlg = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get(messageId, locale),
					15, DC.cases(1, locale), UserCase.Ok);
			dlg.addListener(new DialogListener() {
				@Override
				public final void dialogClosed(UserCase dlgCase) {
					Module module = ctx.getModuleStore().getModule();
					if (module == null || module.getType() == 2) {
						restore();
					}
				}
			});
			ctx.showDialog(dlg);
		}
	}

	/**
	 * Handles the answer to the payout-break dialog. Ok resumes the interrupted payment. Any other
	 * answer turns the Pack into a cancelled payment whose whole keeper sum is paid back as
	 * change.
	 */
	final class PayoutBreakListener implements DialogListener {

		private AbstractInputModule owner = AbstractInputModule.this;
		private final boolean timeout;

		public PayoutBreakListener(boolean timeout) {
			this.timeout = timeout;
		}

		@Override
		public final void dialogClosed(UserCase userCase) {
			if (userCase == UserCase.Ok) {
				// continuePayment runs the saved cancelListener and re-registers the barcode
				// listener, which back and cancel may already have removed.
				owner.continuePayment(owner.cancelListener);
				return;
			}
			owner.log.info("Break payment");
			Pack pack = Session.getInstance().getPack();
			Payment payment = new Payment();
			// A service id of 0 leaves the Pack's current service in place.
			if (owner.env.getMenuItem().getService().getId() != 0) {
				pack.setService(owner.env.getMenuItem().getService());
			}
			pack.setCommission(owner.env.getMenuItem().getCommission());
			payment.setSumOut(new Sum());
			Map<String, Object> elements = owner.getDataContext();
			// getDataContext returns null in this class, so a fresh map is used. An "id1" element
			// is added only when the map has none, so existing data is kept.
			if (elements == null) {
				elements = new HashMap<String, Object>();
			}
			if (elements.get("id1") == null) {
				elements.put("id1", new InputElement("id1", "", "payback"));
			}
			payment.setData(elements);
			Keeper keeper = pack.getKeeper();
			// The entire keeper sum becomes change. The SumResult reports the cash and cashless
			// parts, uses one shared empty Sum for the three middle amounts and sets the change to
			// the keeper total.
			Sum changeSum = keeper.getSum();
			Keeper change = new Keeper();
			change.addPayback(changeSum, keeper.isProtected());
			Sum s0 = new Sum();
			pack.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(),
					s0, s0, s0, changeSum, null, null));
			// Earlier payments are replaced by the single payback payment before the payout module
			// starts.
			pack.getPayments().clear();
			pack.getPayments().add(payment);
			pack.setCancel(true);
			pack.setTimeout(timeout);
			pack.setChange(change);
			owner.env.getPayoutModule().start(owner.env);
		}

	}

	/**
	 * Listener for the offer screen. Next continues the start sequence that start postponed while
	 * the offer was shown; Prev goes back; Exit cancels with no intent.
	 */
	final class ScreenListener2 extends ScreenAdapter {
		private final Restorable parent;
		private AbstractInputModule owner = AbstractInputModule.this;

		public ScreenListener2(Restorable parent) {
			this.parent = parent;
		}

		@Override
		public final void onAction(String action, Map<String, Object> data, Runnable cancelListener) {

			// The same steps as the non-offer branch of start: templates or _start, then notify
			// every ServiceIdListener, then run the screen's cancelListener.
			if (ActionType.isNext(action)) {
				try {
					owner._checkTemplates(owner.env, parent);
					for (Iterator iterator = owner.listeners.iterator(); iterator.hasNext();) {
						ServiceIdListener listener = (ServiceIdListener) iterator.next();
						listener.onServiceIdChange(owner.env.getMenuItem().getService().getId());
					}
					cancelListener.run();
				} catch (Exception e) {
					// If any step throws, the screen's cancelListener is still run, through
					// runIfPresent.
					PaymentHelper.runIfPresent(cancelListener);
				}
			} else if (ActionType.isPrev(action)) {
				owner.back();
			} else if (ActionType.isExit(action)) {
				owner.cancel(null);
			}

		}

		@Override
		public final void onRedirect(int idService) {
			owner._redirect(idService);
		}
	}

	/**
	 * context and ctx always point to the same object; both are updated so that code using either
	 * field sees the new context.
	 */
	public void setContext(AppContext ctx) {
		this.context = ctx;
		this.ctx = ctx;
	}

	public final Logger log;
	/**
	 * Service-level view of the context, used for dialogs, screens, waits and the cheque context.
	 */
	public ServiceContext context;
	/**
	 * Callback saved for resuming a payment interrupted by the payout-break dialog;
	 * PayoutBreakListener passes it to continuePayment.
	 */
	public Runnable cancelListener;
	/**
	 * The same context object as context, typed as AppContext for menu navigation, intents and the
	 * module store.
	 */
	AppContext ctx;
	Environment env;
	/**
	 * A set, so adding the same listener twice registers it once; notification order is not
	 * defined.
	 */
	private Set<ServiceIdListener> listeners;
	private Restorable parent;
	private VSTemplateProcessor processor;
	/**
	 * Created the first time the service enables template saving; it is kept when the module is
	 * started from a template list.
	 */
	TemplateModule templateModule;

	/**
	 * Settings and parser for scanned codes. When null, scanned data is only logged.
	 */
	protected BarcodeScanner barcodeScanner;
	/**
	 * One listener instance per module, so ScannerBase add and remove calls always refer to the
	 * same object.
	 */
	protected final ScanDataListener barcodeListener;

	/**
	 * Both context fields start as the given context; the template processor reads from the
	 * application home directory.
	 */
	public AbstractInputModule(AppContext ctx) {
		super();
		this.log = LogChannels.payLogger;
		this.context = ctx;
		this.ctx = ctx;
		this.listeners = new HashSet<ServiceIdListener>();
		try {
			this.processor = new VSTemplateProcessor(PathUtils.getAppHome());
		} catch (Throwable t) {
			//nop
		}
		this.barcodeListener = new BarcodeListener2();
	}

	@Override
	public int getInactivityTimeout() {
		return 120;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public SumScreenDescription createSSD(Environment env) {

		if (env != null) {
			if (env.getPoint() != null && env.getPoint().isCashless()) {
				SumScreenDescription sumDescription;
				sumDescription = new SumScreenDescription();
				sumDescription.setType("sum");
				sumDescription.setDecor("cashless");
				return sumDescription;
			}
		}
		return _createSSD(env);
	}

	protected abstract SumScreenDescription _createSSD(Environment env);

	/**
	 * Priority: first, money left in the keeper triggers the payout-break dialog; then an
	 * unfinished template step is restored; then the parent is restored, or the main menu is shown
	 * when there is no parent. By the last branch, change is already null or empty, so only the
	 * parent decides.
	 */
	public void back() {
		barcodeRemoveListener();
		Keeper keeper = Session.getInstance().getPack().getKeeper();
		Sum change = keeper == null ? null : keeper.getSum();
		if (change != null && !change.isEmpty()) {
			log.info("User want break payout payment, show dialog");
			DialogScreen dialog = createPayoutBreakDialog(change, false);
			context.showDialog(dialog);
		} else if (templateModule != null && !templateModule.isReady()) {
			templateModule.restore();
		} else {
			if ((parent != null) && ((change == null) || change.isEmpty()))
				parent.restore();
			else
				this.ctx.returnToMainMenu();
		}
	}

	@Override
	public void cancel(Action2 intent) {
		Pack pack = Session.getInstance().getPack();
		PackPayments.logPack("On cancel input module", pack);
		Sum change = pack.getKeeper() == null ? null : pack.getKeeper().getSum();
		if (change != null && !change.isEmpty()) {
			this.log.info("User want break payout payment, show dialog");
			DialogScreen dialog = createPayoutBreakDialog(change, intent != null && intent.getType() == 0);
			this.context.showDialog(dialog);
		} else {
			_cancel(intent);
		}
	}

	/**
	 * Removes the scanner listener before leaving. With no intent, the null is passed on to
	 * ctx.openIntent.
	 */
	private void _cancel(Action2 intent) {
		barcodeRemoveListener();
		if (intent != null) {
			intent.execute();
		} else {
			this.ctx.openIntent(intent);
		}
	}

	@Override
	public final void start(Environment env, Restorable parent) throws DescriptionException, ModuleInitException {
		Session.getInstance().getPaymentTemplateState().reset();
		this.env = env;
		Session.getInstance().getPaymentTemplateState().setSkipInput(env.getInitData() != null && env.getInitData().containsKey("#service-id") && env.getInitData().containsKey("template-id"));

		this.log.info(LocalizedMessages.get("Module.input", env.getLocale()));
		Keeper keeper = Session.getInstance().getPack().getKeeper();
		this.log.info("Keeper: " + (keeper == null || keeper.getSum().isEmpty() ? "-" : keeper));
		this.log.info("Parent: " + (parent != null ? "present" : "not present"));
		this.log.info("Flags: " + String.format("0x%02x", env.getMenuItem().getFlags()));
		this.log.info("Printer error: " + env.isPrinterError());
		this.log.info("Service currency: " + env.getMenuItem().getService().getCurrencyCode());
		this.log.info("Currency rate: " + CurrencyConverter.findRate(env.getMenuItem().getService().getCurrencyCode(), env.getMenuItem().getService().getId()));

		// A "sum" element in the init data is applied to the Pack before any screen is shown.
		setRecommendedSum(env.getInitData());

		MenuItem menuItem = env.getMenuItem();
		if (menuItem != null && menuItem.getService() != null) {
			Service service = menuItem.getService();
			Sum minSum = service.getMinSum();
			Sum maxSum = service.getMaxSum();
			// The validator range is set only when both limits exist. With a commission, the upper
			// limit is recalculated for cash at the current date, so the amount entered together
			// with the commission stays within the service maximum.
			if (minSum != null && maxSum != null) {
				this.log.info("getMinSum: " + minSum);
				this.log.info("getMaxSum: " + maxSum);
				Commission comm = menuItem.getCommission();
				if (comm != null) {
					maxSum = CommissionCalculator.calcLimitSum(maxSum, comm, new Date(), "CASH");
				}
				Range range = new Range((float) minSum.getSum(), (float) maxSum.getSum());
				NumericExternalValidator.setRange(range);
			}
		}
		// Registration happens before any screen is shown, so the first screen can already receive
		// module events and barcodes.
		env.setInputModule(this);
		this.context.addModuleListener(this);
		ScannerBase.getInstance().addListener(barcodeListener);

		String offer = null;
		if (env.getMenuItem().getService().getOferta() != null && !env.getMenuItem().getService().getOferta().trim().isEmpty()) {
			offer = getOffer("/resources/offers/" + env.getMenuItem().getService().getOferta(), env.getLocale());
		}
		// With an offer, the template and _start steps wait for Next on the offer screen. If the
		// screen store has no "soffer" screen, nothing further happens here.
		if (offer != null) {
			final CommonScreen currentScreen = CommonScreenStore.getScreen("info-context", "soffer");
			if (currentScreen != null) {
				try {
					InfoScreenDescription sd = new InfoScreenDescription();
					sd.setKey("offer");
					currentScreen.init(ScreenHelper.processBack(sd, true, true), InputScreenHelper.createScreenInit(env, Collections.singletonMap("offer", new InputElement("offer", "offer", offer))));

					currentScreen.setListener(new ScreenListener2(parent));
					this.context.showScreen(new KeyboardFocusContentScreen(currentScreen));
				} catch (Exception ex) {
					this.log.error(ex);
					cancel(null);
				}
			}
		} else {
			// The parent is stored only on this path; back and restore use it later.
			this.parent = parent;
			_checkTemplates(env, parent);
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				ServiceIdListener listener = (ServiceIdListener) iterator.next();
				listener.onServiceIdChange(env.getMenuItem().getService().getId());
			}
		}

	}

	/**
	 * The same offer display as in start, used again when the template step is disposed. It uses
	 * the stored parent and does nothing when the service has no offer.
	 */
	public void showOffer() {

		String offer = null;
		if (env.getMenuItem().getService().getOferta() != null && !env.getMenuItem().getService().getOferta().trim().isEmpty()) {
			offer = getOffer("/resources/offers/" + env.getMenuItem().getService().getOferta(), env.getLocale());
		}
		if (offer != null) {
			final CommonScreen currentScreen = CommonScreenStore.getScreen("info-context", "soffer");
			if (currentScreen != null) {
				try {
					InfoScreenDescription sd = new InfoScreenDescription();
					sd.setKey("offer");
					currentScreen.init(ScreenHelper.processBack(sd, true, true), InputScreenHelper.createScreenInit(env, Collections.singletonMap("offer", new InputElement("offer", "offer", offer))));

					currentScreen.setListener(new ScreenListener2(parent));
					this.context.showScreen(new KeyboardFocusContentScreen(currentScreen));
				} catch (Exception ex) {
					this.log.error(ex);
					cancel(null);
				}
			}
		}
	}

	/**
	 * Chooses between the template step and a direct _start. This relies on the env field already
	 * being set by start, because the template-list test reads env rather than environment.
	 */
	private void _checkTemplates(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
		boolean isEnterFromTemplateList = env.getInitData() != null && env.getInitData().containsKey("#service-id") && env.getInitData().containsKey("template-id");
		if ("true".equalsIgnoreCase(environment.getMenuItem().getService().getProperties().get("keeper.template.save")) && !isEnterFromTemplateList) {
			if (templateModule == null) {

				templateModule = new TemplateModule();
			}
			env.setTemplateModule(templateModule);
			templateModule.init(this.ctx, env);
			// Lifecycle callbacks from the template step: setup begins input with the chosen data,
			// show and pause map to back and cancel, hide goes to the main menu, resume opens the
			// pay-sum calculator, and dispose shows the offer again.
			templateModule.start(new Lifecycle() {
				@Override
				public final void setup(Map<String, Object> data) {
					log.info("Start payment with data " + data);
					env.setInitData(data);
					try {
						templateModule.setReady(false);
						// The template module is passed as the parent, so restoring from input
						// returns to the template step rather than to the original caller.
						_start(env, templateModule);
					} catch (Exception e) {
						log.error(e, e);
						log.info("Show error dialog and go to main menu");
						DialogScreen dlg = ComponentFactory.getInstance().createDialog(DialogType.Error,
								LocalizedMessages.get("Module.entry.create.init", environment.getLocale()), 10,
								DC.cases(1, environment.getLocale()), UserCase.Ok);
						dlg.addListener(new DialogListener() {
							@Override
							public final void dialogClosed(UserCase dlgCase) {
								// If setup fails, the user sees an error dialog, and closing it
								// cancels with a context action of kind 2.
								cancel(new ContextAction(ctx, 2));
							}
						});
						context.showDialog(dlg);
					}
				}

				@Override
				public final void show() {
					back();
				}

				@Override
				public final void hide() {
					ctx.returnToMainMenu();
				}

				@Override
				public final void resume() {
					// The calculator can pay straight away (onPay runs _start with the original
					// parent), go back, or reopen the template list.
					PaySumCalculator calculator = new PaySumCalculator(ctx, env);
					calculator.start(new CalculatorListener() {
						@Override
						public final void onExit() {
							back();
						}

						@Override
						public final void onPay() {
							try {
								_start(environment, parent);
							} catch (Exception e) {
								log.error(e, e);
								cancel(new ContextAction(ctx));
							}
						}

						@Override
						public final void onPrevious() {
							if (templateModule != null) {
								getDataContext();
								templateModule.showChooseTemplateScreen();
							}
						}
					});
				}

				@Override
				public final void dispose() {
					showOffer();
				}

				@Override
				public final void pause() {
					cancel(null);
				}
			});
		} else {
			// Entering from the template list keeps the existing templateModule; any other entry
			// drops it from both this module and env.
			if (!isEnterFromTemplateList) {
				templateModule = null;
				env.setTemplateModule(null);
			}
			_start(environment, parent);
		}
	}

	protected abstract void _start(Environment env, Restorable parent) throws DescriptionException, ModuleInitException;

	@Override
	public final void restore() {
		ScannerBase.getInstance().addListener(barcodeListener);

		if (templateModule != null) {
			getDataContext();
		}
		this.context.addModuleListener(this);
		_restore();
	}

	@Override
	public ScanDataListener getBarcodeScannerListener() {
		return null;
	}

	/**
	 * The removal is queued on the AWT event thread, so it runs after the current event has been
	 * handled, not at once.
	 */
	private void barcodeRemoveListener() {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public final void run() {
				ScannerBase.getInstance().removeListener(barcodeListener);
			}
		});
	}

	/**
	 * Redirects by service id with no extra parameters.
	 */
	protected void _redirect(int serviceId) {
		_redirect(serviceId, null);
	}

	/**
	 * A failure to open the group is reported to the problem notifier, and the user sees a
	 * not-found dialog instead of an exception.
	 */
	protected void _redirect(ServiceType serviceType) {
		this.log.info("Requested redirect to group: " + serviceType.getId());
		try {
			AppEnvironment.getInstance().open(serviceType);
		} catch (Exception ex) {
			ProblemNotifier.notifyProblem("Redirect to group " + serviceType.getId() + " not found");
			this.log.info("ServiceType not found, show dialog");
			DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Module.input.redirect.notfound", env.getLocale()), 10, DC.cases(8, env.getLocale()), UserCase.Ok);

			this.context.showDialog(dialog);
		}
	}

	/**
	 * Same failure handling as the group redirect, keyed by menu item id.
	 */
	protected void _redirect(MenuItem menuItem) {
		this.log.info("Redirect to menuItem: " + menuItem.getIdMenuItem());

		try {
			AppEnvironment.getInstance().open(menuItem);
		} catch (Exception ex) {
			ProblemNotifier.notifyProblem("Redirect to menuItem " + menuItem.getIdMenuItem() + " not found");
			this.log.info("MenuItem not found, show dialog");
			DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Module.input.redirect.notfound", env.getLocale()), 10, DC.cases(8, env.getLocale()), UserCase.Ok);

			this.context.showDialog(dialog);
		}
	}

	/**
	 * When env has a redirect proxy, the proxy runs and serviceId and params are ignored.
	 */
	protected void _redirect(int serviceId, Map<String, Object> params) {
		this.log.info("Requested redirect to service: " + serviceId);
		if (env.getRedirectProxy() != null) {
			env.getRedirectProxy().execute();
		} else {

			MenuItem mi = null;
			try {
				// Searches the menu for the service id; the boolean setting, true by default, is
				// passed to the visitor. Any search exception is logged and treated as not found.
				MenuByServiceIdVisitor mbsiv = new MenuByServiceIdVisitor(serviceId, AppDefaults.getInstance().getBooleanProperty("Module.input.redirect.childs", true));
				MenuUtils.processMenu(mbsiv);
				mi = mbsiv.getMenuItem();
			} catch (Exception e) {
				log.error(e, e);
			}

			// The Pack, including its keeper, stays in place, so money already inserted carries
			// over to the target service.
			if (mi != null) {
				this.log.info("Found service: " + mi.getService().getName());
				Keeper keeper = Session.getInstance().getPack().getKeeper();
				this.log.info("Redirect with keeper: " + keeper);
				AppEnvironment.getInstance().open(mi, params);
			} else {
				ProblemNotifier.notifyProblem("Redirect to service " + serviceId + " not found");
				this.log.info("Service not found, show dialog");
				DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, LocalizedMessages.get("Module.input.redirect.notfound", env.getLocale()), 10, DC.cases(8, env.getLocale()), UserCase.Ok);
				this.context.showDialog(dialog);
			}
		}
	}

	/**
	 * Single-payment start with no fixed operation sum, service or commission; the environment's
	 * menu item supplies them later.
	 */
	protected void _startPayment(Environment env, SumScreenDescription ssd, Map<String, Object> data) {
		_startPayment(env, ssd, data, null, null, null);
	}

	/**
	 * Repeats existing payments. An empty or null list is rejected at once with
	 * IllegalArgumentException.
	 */
	public void _repeatPayment(Environment env, SumScreenDescription ssd, List<Payment> payments, Sum oper,
			Service srv, Commission comm) {
		if (payments == null || payments.isEmpty()) {
			throw new IllegalArgumentException("Payments: " + payments);
		}
		Locale locale = env.getLocale();

		Service service = srv == null ? env.getMenuItem().getService() : srv;
		// A fiscal service first sends a fiscal request with the payments; its PaymentCallback
		// merges the response into each payment and then continues with _repeatToPayment.
		if (service.isFiscalService()) {
			InputCallback callback = new PaymentCallback(env, ssd, null, payments, oper, srv, comm, locale);
			context.getChequeContext().execute(new TaskAdapter(new FiscalRequestTask(service.getId(), ctx, callback, null, payments), locale));
		} else {
			_repeatToPayment(env, ssd, payments, oper, srv, comm);
		}
	}

	/**
	 * Rebuilds the Pack from the payment list. The commission is comm when given, otherwise the
	 * menu item's; the service is srv, otherwise the menu item's.
	 */
	private void _repeatToPayment(Environment env, SumScreenDescription ssd, List<Payment> payments, Sum oper,
			Service srv, Commission comm) {
		this.log.info("Pre-payment actions (repeat to payment)");
		Service service = srv == null ? env.getMenuItem().getService() : srv;
		if (comm != null) {
			Session.getInstance().getPack().setCommission(comm);
		} else {
			Session.getInstance().getPack().setCommission(env.getMenuItem().getCommission());
		}
		Session.getInstance().getPack().setService(service);
		// Old payments are cleared before the new ones are added, so repeated calls do not pile up
		// payments.
		Session.getInstance().getPack().getPayments().clear();
		Session.getInstance().getPack().setOperationSum(oper);

		// Each source payment yields a new Payment that takes its data and operation sum.
		for (Payment payment : payments) {
			Payment p = new Payment();
			p.setData(payment.getData());
			p.setOperationSum(payment.getOperationSum());
			Session.getInstance().getPack().getPayments().add(p);
		}

		CommonSumScreen css = (CommonSumScreen) CommonScreenStore.getSumScreen(ssd, env.getMenuItem(), true);
		try {
			// The screen's field data comes from the first payment only, while the full list is
			// attached as payments.
			ScreenInit screenInit = InputScreenHelper.createScreenInit(env, payments.get(0).getData(), service,
					Session.getInstance().getPack().getCommission());
			screenInit.setPayments(Session.getInstance().getPack().getPayments());
			// "coin-enable" is the string "true" only when a coin validator exists and is enabled;
			// otherwise it is "false". It is not set when there is no registry.
			if (ValidatorRegistry.getInstance() != null) {
				screenInit.getData().put("coin-enable", String.valueOf(
						ValidatorRegistry.getInstance().getCoinValidator() != null ? ValidatorRegistry.getInstance().getCoinValidator().isEnabled() : false));
			}
			css.init(ssd, screenInit);
			this.log.info("Start payment");
			// The scanner stops delivering to this module before the payment module takes over the
			// screen.
			barcodeRemoveListener();
			env.getPaymentModule().onEnter(env, css);
		} catch (InitException ex) {
			ProblemNotifier.notifyError(ex);
		}
	}

	/**
	 * With a template step, the data is first offered for saving as a template; the payment
	 * continues only from the setup callback, with the returned entries merged into data.
	 */
	public void _startPayment(Environment env, SumScreenDescription ssd, Map<String, Object> data, Sum oper,
			Service srv, Commission comm) {

		if (templateModule != null) {
			// During the save step, show restores this module, pause goes back, and hide leaves to
			// the main menu; resume and dispose do nothing.
			templateModule.prepareSave(getDataContext(), new Lifecycle() {
				@Override
				public final void setup(Map<String, Object> map) {
					data.putAll(map);
					_beforeStartToPayment(env, ssd, data, oper, srv, comm);
				}

				@Override
				public final void show() {
					restore();
				}

				@Override
				public final void hide() {
					ctx.returnToMainMenu();
				}

				@Override
				public final void resume() {
					//nop
				}

				@Override
				public final void dispose() {
					//nop
				}

				@Override
				public final void pause() {
					back();
				}
			});
		} else {
			_beforeStartToPayment(env, ssd, data, oper, srv, comm);
		}

	}

	/**
	 * The same fiscal-or-direct split as _repeatPayment, for a single payment.
	 */
	public void _beforeStartToPayment(Environment env, SumScreenDescription ssd, Map<String, Object> data, Sum oper,
			Service srv, Commission comm) {

		Locale locale = env.getLocale();
		Service service = srv == null ? env.getMenuItem().getService() : srv;
		// A null data map is replaced by an empty insertion-ordered map, so the callback and the
		// later steps always have a map to fill.
		Map<String, Object> effectiveData = data == null ? new LinkedHashMap<String, Object>() : data;

		if (service.isFiscalService()) {
			InputCallback callback = new PaymentCallback(env, ssd, effectiveData, null, oper, srv, comm, locale);
			context.getChequeContext().execute(new TaskAdapter(new FiscalRequestTask(service.getId(), ctx, callback, effectiveData, null), locale));
		} else {
			_startToPayment(env, ssd, effectiveData, oper, srv, comm);
		}
	}

	/**
	 * Fills the Pack for one payment. Commission priority is a personal commission found for this
	 * data and service, then comm, then the menu item's commission.
	 */
	protected void prePayment(Environment env, Map<String, Object> data, Sum oper, Service srv, Commission comm) {
		this.log.info("Pre-payment actions");
		Pack pack = Session.getInstance().getPack();
		Payment payment = new Payment();
		payment.setData(data);

		Service service = srv == null ? env.getMenuItem().getService() : srv;
		Commission personal = ProviderVerifier.findPersonalCommission(data, service.getId(), service.getServiceTypeId());

		// The personal flag is reset first, so a flag left by an earlier payment does not stay
		// true.
		pack.setPersonalComm(false);
		if (personal != null) {
			this.log.info("Set personal commission: " + personal);
			pack.setCommission(personal);
			pack.setPersonalComm(true);
		} else if (comm != null) {
			pack.setCommission(comm);
		} else {
			pack.setCommission(env.getMenuItem().getCommission());
		}
		pack.setService(service);
		pack.getPayments().clear();
		pack.setOperationSum(oper);
		pack.getPayments().add(payment);
	}

	/**
	 * Builds the Pack, then the sum screen. A ReferenceException or InitException goes to the
	 * problem notifier and the payment module is not entered.
	 */
	private void _startToPayment(Environment env, SumScreenDescription ssd, Map<String, Object> data, Sum oper,
			Service srv, Commission comm) {
		prePayment(env, data, oper, srv, comm);
		CommonSumScreen css = (CommonSumScreen) CommonScreenStore.getSumScreen(ssd, env.getMenuItem(), true);
		try {
			Pack pack = Session.getInstance().getPack();
			ScreenInit screenInit = InputScreenHelper.createScreenInit(env, data, pack.getService(), pack.getCommission());
			screenInit.setPayments(pack.getPayments());
			// Personal numbers are looked up for the menu item's service, even when srv chose
			// another service for the Pack.
			screenInit.getData().put("pernumbers", ReferenceManager.getInstance().getPersonalNumbers(env.getMenuItem().getService()));
			if (ValidatorRegistry.getInstance() != null) {
				screenInit.getData().put("coin-enable", String.valueOf(
						ValidatorRegistry.getInstance().getCoinValidator() != null ? ValidatorRegistry.getInstance().getCoinValidator().isEnabled() : false));
			}
			css.init(ssd, screenInit);
			this.log.info("Start payment");
			barcodeRemoveListener();
			env.getPaymentModule().onEnter(env, css);
		} catch (ReferenceException | InitException ex) {
			ProblemNotifier.notifyError(ex);
		}
	}

	/**
	 * Null listeners are ignored; a duplicate is stored once.
	 */
	public void addListener(ServiceIdListener listener) {
		if (listener != null) {
			this.listeners.add(listener);
		}
	}

	protected abstract void _restore();

	/**
	 * Default hooks: no data context, and the merge and screen methods only log. Callers handle
	 * the null, for example PayoutBreakListener by creating a fresh map.
	 */
	protected Map<String, Object> getDataContext() {
		return null;
	}

	protected void mergeData(Map<String, Object> data) {
		this.log.info("This input module does not have implementation of mergeData method");
	}

	protected void showNextScreen() {
		this.log.info("This input module does not have implementation of showNextScreen method");
	}

	protected void showCurrentScreen() {
		this.log.info("This input module does not have implementation of showCurrentScreen method");
	}

	/**
	 * Tries the localized file before the plain one. For example, "/resources/offers/x" with a
	 * Russian locale first tries "/resources/offers/x_ru.html", then "/resources/offers/x.html" if
	 * the first returns null. A null file name becomes "offer".
	 */
	public String getOffer(String file, Locale locale) {
		if (file == null) {
			file = "offer";
		}
		String res = this.processor.process(file + (locale != null ? "_" + locale.getLanguage() : "") + ".html");
		if (res != null) {
			return res;
		}
		return this.processor.process(file + ".html");
	}

	/**
	 * The dialog text is formatted with the change amount as argument {0}. PayoutBreakListener
	 * receives the timeout flag and uses it if the user declines.
	 */
	private DialogScreen createPayoutBreakDialog(Sum change, boolean timeout) {
		String message;
		// The text depends on how many of the low four bits of the service's change type are set:
		// mask 5 (binary 0101) gives 2, so the "select" text is used; mask 4 gives 1, so the
		// "break" text is used.
		if (getChangeVarCount(Session.getInstance().getPack().getService().getChangeType()) > 1) {
			message = LocalizedMessages.get("Module.input.payout.select", this.env.getLocale());
		} else {
			message = LocalizedMessages.get("Module.input.payout.break", this.env.getLocale());
		}
		DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, MessageFormat.format(message, new Object[] { change }), 20, DC.cases(6, this.env.getLocale()), UserCase.Cancel);
		dialog.addListener(new PayoutBreakListener(timeout));
		return dialog;
	}

	/**
	 * Reads a "sum" InputElement from the init data. Other value types, a missing key or null data
	 * change nothing.
	 */
	protected void setRecommendedSum(Map<String, Object> data) {
		if (data == null) {
			return;
		}
		Object ieRecommendedSum = data.get("sum");
		if ((ieRecommendedSum instanceof InputElement)) {
			InputElement ie = (InputElement) ieRecommendedSum;
			try {
				int recommendedSum = Integer.parseInt(ie.getValue());
				if (recommendedSum > 0) {
					Pack pack = Session.getInstance().getPack();
					Sum sum = new Sum(recommendedSum);
					// Without flag 1024 the value is only a recommendation; with it, the value
					// becomes the Pack's operation sum. For example, "150" without the flag sets
					// the recommended sum to 150. Zero or negative values are logged, and text
					// that does not parse is caught and logged.
					if (!ie.hasFlag(1024)) {
						pack.setRecommendedSum(sum);
						this.log.info("Set recommendedSum: " + sum);
					} else {
						pack.setOperationSum(sum);
						this.log.info("Set operationSum: " + sum);
					}
				} else {
					this.log.warn("Input-element 'sum' - negative integer value");
				}
			} catch (Exception ex) {
				this.log.warn("Input-element 'sum'- invalid integer value");
			}
		}
	}

	/**
	 * Counts the set bits among positions 0 to 3; higher bits are ignored. For example, mask 0x13
	 * gives 2.
	 */
	private int getChangeVarCount(int mask) {
		int count = 0;
		for (int i = 0; i < 4; i++) {
			if ((mask & 1 << i) > 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Resumes after the payout-break dialog: runs the listener if there is one and registers for
	 * barcodes again.
	 */
	protected void continuePayment(Runnable listener) {
		this.log.info("Continue payment");
		PaymentHelper.runIfPresent(listener);
		ScannerBase.getInstance().addListener(barcodeListener);
	}

}
