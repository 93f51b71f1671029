/*
 * Input module for selling snacks from a snack machine. _start installs SnackDispenseModule as the
 * processing step and runs a machine status check. ProcessingCallback then loads the snack map,
 * and ProductLoadTask keeps only snacks matched by a menu item's "snack-id" service property
 * before showing the product selector. Picking an available product calls preparePayment, which
 * builds the input data and the count screen and starts the payment. Status failures, load
 * exceptions and an empty product list are shown through showError, and closing its dialog cancels
 * the module.
 */
package ru.torteza.module.input.snack;

import i18n.LocalizedMessages;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.task.Task2;
import ru.torteza.application.CommonContentScreen;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByPropertyVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.field.text.DigitalFilter;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.field.text.VoidFormatter;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.reference.menu.MenuItem;

import snack.machine.api.SnackMachine;
import snack.machine.model.Snack;
import snack.machine.model.StatusSM;

/**
 * Модуль приема платежей для продажи снэков
 */
public final class SnackSaleModule extends AbstractInputModule {

	/**
	 * Stored by _start and used later by the selector, the payment start and the locale listener.
	 */
	private Environment environment;
	private Restorable parent;
	/**
	 * Null until ProductLoadTask completes; showProductSelector reports an error when it is null
	 * or empty.
	 */
	private Map<String, Snack> snacks;
	/**
	 * Assigned only after the selector screen initializes and is shown; _restore shows this screen
	 * again.
	 */
	private CommonScreen screen;
	private Locale locale;
	private ContextWrapper processing;
	private ResultListener callback = new ProcessingCallback();
	private String snackId;
	/**
	 * Menu items carrying a "snack-id" property, filled by ProductLoadTask; preparePayment
	 * searches them for the chosen snack.
	 */
	private List<MenuItem> menuItems;
	private MenuItem selectedMenuItem;
	/**
	 * Set by preparePayment before createSSD is called, because _createSSD reads this snack's
	 * count and name.
	 */
	private Snack selectedSnack;

	public SnackSaleModule(AppContext context) {
		super(context);
		processing = new ContextWrapper(context);
	}

	@Override
	protected void _start(Environment environment, Restorable parent) throws DescriptionException,
			ModuleInitException {
		log.info("Start snack sale");
		this.environment = environment;
		this.locale = environment.getLocale();
		// Registered here so the dispense step runs after the payment is accepted.
		environment.setProcessingModule(new SnackDispenseModule((AppContext) context));
		// The product list is requested only from ProcessingCallback.onSuccess, after this status
		// check.
		processing.getChequeContext().execute(
				new MachineStatusTask(callback, LocalizedMessages.get("Module.input.snack.request.wait", locale), locale));
		if (environment.getMenuItem() != null && environment.getMenuItem().getService() != null &&
				environment.getMenuItem().getService().getModules() != null &&
				environment.getMenuItem().getService().getModules().getPayment() != null &&
				!environment.getMenuItem().getService().getModules().getPayment().isEmpty()) {
			environment.getMenuItem().getService().getModules().getPayment();
		}
		log.info("Redirect data: " + environment.getInitData());
	}

	@Override
	protected void _restore() {
		// Runs the stored cancel listener if there is one, then refreshes the selector screen with
		// a null event before showing it again.
		PaymentHelper.runIfPresent(cancelListener);
		screen.onEvent(null);
		context.showScreen(new CommonContentScreen(screen));
	}

	@Override
	protected SumScreenDescription _createSSD(Environment environment) {
		Keyboard kbrd = new Keyboard(KeyboardType.Digital);
		NumericField nf = new NumericField();
		nf.setId("count");
		nf.setTitle(LocalizedMessages.get("Module.input.snack.product.count", locale));
		nf.setKeyboard(kbrd);
		nf.setFilter(new DigitalFilter(false));
		nf.setFormatter(new VoidFormatter());
		nf.setDataFormatter(new VoidFormatter());
		nf.setModificator(new VoidModificator());
		// Allowed counts run from 1 to the snack's stock; a stock of 5 accepts 1 to 5.
		nf.setValidator(new NumericRangeValidator(Collections.singletonList(new Range(1.0F, 
				selectedSnack.getCount()))));
		nf.setUnitCount(1);
		nf.setDecimalCount(1);
		nf.setDefaultValue("1");
		FieldSequence fs = new FieldSequence();
		fs.setFields(Arrays.<IdentityField> asList(nf));
		SumScreenDescription ssd = new SumScreenDescription();
		ssd.setType("snack-count");
		ssd.setTitle(selectedSnack.getSnackName());
		ssd.setSequence(fs);
		// Prev, Exit and Next are each given a ButtonInit with a null argument.
		Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
		buttons.put("Prev", new ButtonInit(null));
		buttons.put("Exit", new ButtonInit(null));
		buttons.put("Next", new ButtonInit(null));
		ssd.setButtons(buttons);
		return ssd;
	}
	
	private void showProductSelector() {
		log.info("Show select product screen");
		// A null map means the product load never stored a result; an empty one means every snack
		// was filtered out.
		if (snacks == null || snacks.isEmpty()) {
			showError(LocalizedMessages.get("Module.input.snack.products.empty", locale));
			return;
		}
		List<SelectorItem> items = new LinkedList<SelectorItem>();
		for (Snack s : snacks.values()) {
			SelectorItem si = new SelectorItem("" + s.getSnackName(), "" + s.getId());
			Map<String, Object> data = new HashMap<String, Object>();
			// Availability follows stock, so a snack with count 0 is still listed but is rejected
			// when Next is pressed.
			s.setAvailable(s.getCount() > 0);
			// ProductSelectorListener reads the chosen snack back from the action data under this
			// key.
			data.put("#snack.product", s);
			si.setCustomData(data);
			si.setData(new Data());
			// The sum shown for each item is the snack's cost, cast to float.
			si.getData().setSum(new TransactionSum((float) s.getCost()));
			items.add(si);
		}
		SelectorField sf = new SelectorField();
		sf.setStore(new StaticStore(items));
		List<IdentityField> fields = new LinkedList<IdentityField>();
		fields.add(sf);
		ScreenDescription sd = new ScreenDescription("selector-snack");
		sd.setTitle(LocalizedMessages.get("Module.input.snack.products.title", locale));
		sd.setDecor("snack-image");
		sd.setSequence(new FieldSequence(fields));
		sd.setButtons(InputScreenHelper.createCommissionButtons());
		CommonScreen cs = CommonScreenStore.getScreen(sd.getType());
		try {
			// On InitException the error is only logged, so no screen or dialog appears and screen
			// keeps its earlier value.
			cs.init(sd, InputScreenHelper.createScreenInit(environment, new HashMap<String, Object>()));
			cs.setListener(new ProductSelectorListener());
			context.showScreen(new CommonContentScreen(cs));
			screen = cs;
		} catch (InitException ex) {
			log.info(ex, ex);
		}
	}
	
	private void preparePayment(Snack s) {
		selectedSnack = s;
		log.info("Prepare payment");
		selectedMenuItem = null;
		// Matches on the id as a string, so snack id 12 matches the property "12". If nothing
		// matches, the payment starts without a service or commission.
		for(MenuItem mi : menuItems) {
			if(String.valueOf(s.getId()).equals(mi.getService().getProperties().get("snack-id"))) {
				selectedMenuItem = mi;
				break;
			}
		}
		SumScreenDescription ssd = createSSD(environment);
		HashMap<String, Object> data = new HashMap<>();
		log.info("Redirect data: " + environment.getInitData());
		// Redirected values are copied first, so the entries put below replace any with the same
		// key.
		if(environment.getInitData() != null) PaymentHelper.copyInputValues(environment.getInitData(), data);
		data.put("id1", new InputElement("id1", LocalizedMessages.get("Module.input.snack.product.name", locale), "" + s.getSnackName()));
		data.put("id2", new InputElement("id2", LocalizedMessages.get("Module.input.snack.product.cost", locale), "" + s.getCost()));
		data.put("count", new InputElement("count", LocalizedMessages.get("Module.input.snack.product.count", locale), "1"));
		// The same count for SnackDispenseModule; the "ntspay-snack" payment module sets the typed one.
		s.setCountToDispense(1);
		data.put("#snack.product", s);
		data.put("#snack-id", String.valueOf(s.getId()));
		Sum operationSum = null;
		// "#newsum" is not set in this method, so it is present only if it came from the
		// redirected init data.
		Object obj = data.get("#newsum");
		if(obj instanceof InputElement) { 
			InputElement ie = (InputElement) obj;
			try {
				// A value of "150" gives a sum of 150. A value that cannot be parsed is ignored,
				// and the cost is used instead.
				operationSum = new Sum(Integer.parseInt(ie.getValue()));
			} 
			catch(Exception ex) {}
		}
		if(operationSum == null) {
			Double paySum = s.getCost();
			// If the cost is also null, the payment starts with a null sum.
			if(paySum != null) operationSum = new Sum(paySum.doubleValue());
		}
		if(selectedMenuItem != null) _startPayment(environment, ssd, data, operationSum, selectedMenuItem.getService(), selectedMenuItem.getCommission());
		else _startPayment(environment, ssd, data, operationSum, null, null);
	}
	
	private void showError(Object object) {
		String message = "";
		String eventMessage = "";
		// The dialog text uses the user's locale, while the problem report always uses English
		// text for the same key.
		if(object == null) {
			message = LocalizedMessages.get("Module.input.snack.message.error", locale);
			eventMessage = LocalizedMessages.get("Module.input.snack.message.error", Locale.ENGLISH);
		} 
		else if(object instanceof Exception) {
			message += LocalizedMessages.get("Module.input.snack.message.error.connection", locale);
			eventMessage += LocalizedMessages.get("Module.input.snack.message.error.connection", Locale.ENGLISH);
		}
		else if(object instanceof StatusSM) {
			StatusSM ssm = (StatusSM) object;
			// Mode 2 produces no mode message; any other mode looks up a message keyed by its
			// number.
			if(ssm.getMode() != 2) {
				message += LocalizedMessages.get("Module.input.snack.message.error.mode." + ssm.getMode(), locale) + '\n';
				eventMessage += LocalizedMessages.get("Module.input.snack.message.error.mode." + ssm.getMode(), Locale.ENGLISH) + '\n';
			}
			if(ssm.getStatusError() != 0) {
				// An unknown status code falls back to the general status message.
				message += LocalizedMessages.get("Module.input.snack.message.error.status." + ssm.getStatusError(), locale, 
						LocalizedMessages.get("Module.input.snack.message.error.status", locale));
				eventMessage += LocalizedMessages.get("Module.input.snack.message.error.status." + ssm.getStatusError(), Locale.ENGLISH, 
						LocalizedMessages.get("Module.input.snack.message.error.status", Locale.ENGLISH));
			}
			log.info(message);
			// A status with mode 2 and no error yields an empty message, so nothing is reported
			// and no dialog is shown.
			if(message.trim().isEmpty()) return;
		}
		else if(object instanceof String) {
			// A plain string is shown as given, and the problem report is sent with an empty event
			// message.
			message = (String) object;
		}
		ProblemNotifier.notifyProblem(eventMessage);
		log.info("Show error screen");
		DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom, message, 10, DC.cases(1),
				UserCase.Ok);
		// Closing the error dialog cancels the whole snack sale.
		dialog.addListener(new DialogCloseListener());
		context.showDialog(dialog);
	}
	
	/**
	 * Receives the machine status check. Success starts the product load; any other result is
	 * passed to showError.
	 */
	final class ProcessingCallback implements ResultListener {

		@Override
		public void onSuccess() {
			processing.getChequeContext().execute(new ProductLoadTask());
		}

		@Override
		public void onResult(Object object) {
			showError(object);
		}
		
	}
	
	final class ProductSelectorListener extends ScreenAdapter {
		
		@Override
		public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
			// Stored in the module so that _restore and the unavailable-product dialog can run it
			// later.
			SnackSaleModule.this.cancelListener = cancelListener;
			log.info("Selector action: " + action);
			log.info("Data: " + data);
			// Prev and Exit both cancel the sale from the selector.
			if(ActionType.isPrev(action) || ActionType.isExit(action)) cancel(null);
			else if(ActionType.isNext(action)) {
				Snack s = (Snack) data.get("#snack.product");
				// A missing or out-of-stock snack shows a short warning, and closing it runs the
				// cancel listener while the module stays active.
				if(s != null && s.isAvailable()) {
					preparePayment(s);
				}
				else {
					log.info("Show warning screen");
					// The id is only logged; when no snack is present, it comes from
					// "#invalid-snack-id" in the action data.
					String invalidID = s != null ? (s.getId() + "") : ((String) data.get("#invalid-snack-id"));
					log.info(invalidID + " is not available");
					DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom,
							LocalizedMessages.get("Module.input.snack.product.available.false", locale), 3, DC.cases(8, locale),
							UserCase.Ok);
					dialog.addListener(new DialogListener() {
						
						@Override
						public void dialogClosed(UserCase uc) {
							PaymentHelper.runIfPresent(cancelListener);
						}
						
					});
					context.showDialog(dialog);
				}
			}
		}

		@Override
		public void onLocale(Locale locale) {
			// Only the environment's locale changes; this module's locale field, which its
			// messages use, keeps the value set in _start.
			if (environment != null) {
				environment.setLocale(locale);
			}
		}
		
	}
	
	final class ProductLoadTask implements Task2 {
		@Override
		public String getTitle() {
			return LocalizedMessages.get("Module.input.snack.products.request.wait", locale);
		}

		@Override
		public Object execute() {
			Object object = null;
			try {
				// Connection or machine errors are logged and returned as the result, so
				// onComplete shows them through showError.
				object = SnackMachine.getDefaultInstance().getSnacks();
			} 
			catch (Exception ex) {
				ex.printStackTrace();
				log.error(ex, ex);
				object = ex;
			}
			return object;
		}

		@Override
		public void onComplete(Object object) {
			log.info("Recived answer: " + object);
			// A null result ends here without any screen or message.
			if(object == null) return;
			if(object instanceof Exception) {
				showError(object);
			}
			else if(object instanceof Map) {
				snacks = (HashMap<String, Snack>) object;
				MenuByPropertyVisitor visitor = new MenuByPropertyVisitor("snack-id");
				MenuUtils.processMenu(visitor);
				menuItems = visitor.getItems();
				// Filtering happens only when there are menu items; with none, every snack is kept
				// and preparePayment later finds no matching service.
				if(snacks != null && !menuItems.isEmpty()) {
					for(Iterator<Map.Entry<String, Snack>> iterator = snacks.entrySet().iterator(); iterator.hasNext(); ) {
						Map.Entry<String, Snack> entry = iterator.next();
						// Null entries are dropped first, so the id comparison below never reads a
						// null snack.
						if(entry.getValue() == null) {
							iterator.remove();
							continue;
						}
						boolean found = false;
						for(MenuItem mi : menuItems) {	
							if(String.valueOf(entry.getValue().getId()).equals(mi.getService().getProperties().get("snack-id"))) {
								found = true;
								break;
							}
						}
						if(!found) {
							// Removing through the iterator avoids a
							// ConcurrentModificationException while walking the entry set.
							iterator.remove();
						}
					}
				}
				showProductSelector();
			}
		}
		
	}
	
	/**
	 * Used by showError's dialog: closing it with any choice cancels the sale.
	 */
	final class DialogCloseListener implements DialogListener {

		@Override
		public void dialogClosed(UserCase userCase) {
			cancel(null);
		}
		
	}
}
