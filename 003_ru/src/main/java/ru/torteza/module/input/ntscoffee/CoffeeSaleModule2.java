/*
 * Runs a drink sale on a coffee machine as an input module. The steps are a status check, a drink
 * list, a drink choice, sugar and topping entry, an optional cup prompt, and then the base
 * module's payment. Each machine call runs as a Task2 on the cheque context of a
 * CoffeeWaitContext, and that task's onComplete opens the next screen, so each step starts from
 * the result of the one before it. Fields carry shared state: the drink and topping maps, the
 * matching menu items, the selected item, and the current screen that is reused on restore. Errors
 * appear in a dialog that cancels the module when it is closed.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.Drink;
import coffee.machine.model.Ingredient;
import coffee.machine.model.StatusCM;
import coffee.machine.model.Topping;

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
import ru.torteza.gui2.screen.ScreenHelper;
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
import ru.torteza.sound.SoundPlayer;

public final class CoffeeSaleModule2 extends AbstractInputModule {
	/**
	 * Saved in _start. It supplies the menu item, the init data and the screen init for every
	 * later screen and for payment.
	 */
	private Environment environment;
	/**
	 * Parent passed to _start. Only whether it is non-null is used, to tell
	 * ScreenHelper.processBack whether the sugar screen offers a way back.
	 */
	private Restorable parentModule;
	

	/**
	 * Drinks from the machine, keyed by string. After DrinkLoadTask filters them, only drinks
	 * whose id matches some menu item's drink-id property remain, unless no such menu item exists.
	 */
	private Map<String, Drink> drinks;
	/**
	 * Toppings keyed by number: 1 to 3 come from the machine, and 0 maps to an empty Topping. Each
	 * completed ToppingLoadTask replaces the whole map.
	 */
	private Map<Integer, Topping> toppings;
	/**
	 * Last screen shown by showProductSelection or showSugarScreen; _restore shows it again.
	 */
	private CommonScreen currentScreen;

	/**
	 * Receives the result of the status check started in _start. Success loads the drinks and
	 * failure shows the error dialog.
	 */
	private CoffeeTaskListener callback = new DefaultCoffeeCallback();

	final class DefaultCoffeeCallback implements CoffeeTaskListener {
		@Override
		public final void onDone() {
			// The drink list is requested only after the status check has passed.
			executor.getChequeContext().execute(new DrinkLoadTask());
		}

		@Override
		public final void onFailed(Object object) {
			showError(object);
		}
	}

	private Locale locale;
	/**
	 * Runs every machine task through its cheque context. It is created in the constructor, so it
	 * exists before _start queues the first task.
	 */
	private CoffeeWaitContext executor;

	public CoffeeSaleModule2(AppContext context) {
		super(context);
		executor = new CoffeeWaitContext(context);
	}

	@Override
	protected final void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
		log.info("Start coffee sale");
		locale = environment.getLocale();
		environment.setProcessingModule(new NtsCoffeeProcessingModule((AppContext) context));
		
		this.environment = environment;
		
		parentModule = parent;
		
		// Starts the sequence: the status task reports to callback, and callback's onDone queues
		// DrinkLoadTask. The wait text, the value 2 and the locale are passed to the task
		// unchanged.
		executor.getChequeContext().execute(new CoffeeStatusTask(callback, LocalizedMessages.get("Module.input.coffee.request.wait", locale), Integer.valueOf(2), locale));
		// Reset on every start so that a payment type from an earlier menu item is not kept. It
		// stays null unless the service's payment entry is present and non-empty.
		paymentType = null;
		if (environment.getMenuItem() != null
				&& environment.getMenuItem().getService() != null
				&& environment.getMenuItem().getService().getModules() != null
				&& environment.getMenuItem().getService().getModules().getPayment() != null
				&& !environment.getMenuItem().getService().getModules().getPayment().isEmpty()) {
			paymentType = environment.getMenuItem().getService().getModules().getPayment();
		}
		log.info("Redirect data: " + environment.getInitData());
	}

	@Override
	protected final void _restore() {
		// Runs the cancel listener saved by the last screen action, if there is one, before the
		// stored screen is shown again.
		PaymentHelper.runIfPresent(cancelListener);
		context.showScreen(new CommonContentScreen(currentScreen));
	}

	@Override
	protected final SumScreenDescription _createSSD(Environment environment) {
		SumScreenDescription ssd = new SumScreenDescription();
		// Marks the sum screen description as the coffee variant used when payment starts.
		ssd.setType("sum-coffee");
		return ssd;
	}

	/**
	 * Menu items that carry a drink-id property, collected in DrinkLoadTask. They are used to
	 * filter drinks and to find the selected item.
	 */
	private List<MenuItem> menuItems;

	private void showProductSelection() {
		log.info("Show select products screen");
		// A map that is missing and a map emptied by filtering both end in the error dialog, and
		// so in cancel.
		if ((drinks == null) || (drinks.isEmpty())) {
			showError(LocalizedMessages.get("Module.input.coffee.products.empty", locale));
			return;
		}

		// заполняем список
		List<SelectorItem> items = new LinkedList<>();
		for (Drink drink : drinks.values()) {
			// The label is the drink name and the value is its id as text. The Drink itself
			// travels in custom data under #coffee.drink, which SelectorScreenListener reads back
			// on Next.
			SelectorItem item = new SelectorItem(drink.getNameDrink(), Integer.toString(drink.getId()));

			Map<String, Object> data = new HashMap<>();
			data.put("#coffee.drink", drink);
			item.setCustomData(data);
			item.setData(new Data());
			// The item sum is the bare drink cost; topping cost is added only in startPayment.
			item.getData().setSum(new TransactionSum((float) drink.getCost()));
			items.add(item);
		}
		SelectorField sf = new SelectorField();
		sf.setStore(new StaticStore(items));

		List<IdentityField> fields = new LinkedList<>();
		fields.add(sf);

		ScreenDescription sd = new ScreenDescription("selector-coffee");
		sd.setTitle(LocalizedMessages.get("Module.input.coffee.products.title", locale));
		// Service property that chooses the selector decor. When it is absent, the decor is
		// coffee-image.
		String coffeeSelectorType = environment.getMenuItem().getService().getProperties().get("coffee_selector_type");
		log.info("Received decor from the service " + coffeeSelectorType);
		String decor = coffeeSelectorType != null ? coffeeSelectorType : "coffee-image";
		log.info("Set decor " + decor);

		boolean useFinalcial = "cashless-auto".equals(paymentType);
		sd.setDecor(decor);
		sd.setSequence(new FieldSequence(fields));
		sd.setButtons(InputScreenHelper.createCommissionButtons());

		// The screen is looked up by the description's type and must be initialised before it is
		// shown. If init throws, the exception is only logged and no new screen appears.
		CommonScreen cs = CommonScreenStore.getScreen(sd.getType());
		try {
			cs.init(sd, InputScreenHelper.createScreenInit(environment, new HashMap<String, Object>()));
			cs.setListener(new SelectorScreenListener());

			context.showScreen(new CommonContentScreen(cs));
			currentScreen = cs;
			
			SoundPlayer.getInstance().play("select_drink.mp3");
		} catch (InitException ex) {
			log.info(ex, ex);
		}
	}

	// форма ввода сахара
	private static final String TOPPING_NO_ID = "toppingNo";
	/**
	 * Menu item whose drink-id matches the chosen drink, or null. In startPayment it decides
	 * whether the drink id or the drink name is sent, and whether a service and commission are
	 * passed.
	 */
	private MenuItem selectedItem;

	private void showSugarScreen(final Drink drink) {
		// выбираем нужный пункт меню
		selectedItem = null;
		if (drink != null) {
			for (MenuItem mi : menuItems) {
				if (Integer.toString(drink.getId()).equals(mi.getService().getProperties().get("drink-id"))) {
					selectedItem = mi;
					break;
				}
			}
		}
		else {
			showError(LocalizedMessages.get("Module.input.coffee.products.notset", locale));
			return;
		}
		Keyboard keyboard = new Keyboard(KeyboardType.Digital);

		NumericField sugarField = new NumericField();
		sugarField.setId("sugar");
		sugarField.setTitle(LocalizedMessages.get("Module.input.coffee.sugar.amount", locale));
		sugarField.setKeyboard(keyboard);
		sugarField.setFilter(new DigitalFilter(false));
		sugarField.setFormatter(new VoidFormatter());
		sugarField.setDataFormatter(new VoidFormatter());
		sugarField.setModificator(new VoidModificator());
		// Sugar accepts 0 to 6. The default is 2 when the drink needs sugar, and otherwise the
		// drink's own sugar value.
		sugarField.setValidator(new NumericRangeValidator(Collections.singletonList(new Range(0.0F, 6.0F))));
		sugarField.setUnitCount(1);
		sugarField.setDecimalCount(1);
		sugarField.setDefaultValue(drink.isNeedSugar() ? "2" : String.valueOf(drink.getSugar()));

		NumericField toppingField = new NumericField();
		toppingField.setId(TOPPING_NO_ID);
		toppingField.setTitle("Topping");
		toppingField.setKeyboard(keyboard);
		toppingField.setFilter(new DigitalFilter(false));
		toppingField.setFormatter(new VoidFormatter());
		toppingField.setDataFormatter(new VoidFormatter());
		toppingField.setModificator(new VoidModificator());
		// Topping number accepts 0 to 3, matching the keys of toppings; 0 selects the empty
		// Topping.
		toppingField.setValidator(new NumericRangeValidator(Collections.singletonList(new Range(0.0F, 3.0F))));
		toppingField.setUnitCount(1);
		toppingField.setDecimalCount(1);
		toppingField.setDefaultValue(String.valueOf(drink.getToppingNoByRecipe()));

		FieldSequence sequence = new FieldSequence();
		// Field order is sugar first, then topping number.
		sequence.setFields(Arrays.asList(new IdentityField[] { sugarField, toppingField }));

		ScreenDescription description = new ScreenDescription();
		description.setTitle(drink.getFullNameDrink());
		description.setSequence(sequence);

		Map<String, ButtonInit> buttons = new HashMap<>();
		buttons.put("Prev", new ButtonInit(null));
		buttons.put("Exit", new ButtonInit(null));
		buttons.put("Next", new ButtonInit(null));
		description.setButtons(buttons);

		// выбираем экран для показа инфы, в зависимости от того есть топинг по рецепту или нет
		String screenType = "coffee-info";
		if (drink.getToppingNoByRecipe() != 0) {
			screenType = "coffee-info-topping";
		}

		CommonScreen screen = CommonScreenStore.getScreen(screenType);
		try {
			Map<String, Object> hashMap = new HashMap<>();
			// Custom data for the info screen: the sugar flag, the drink id, readable ingredient
			// lines and the toppings map.
			hashMap.put("#sugar", drink.isNeedSugar());
			hashMap.put("#drink-id", String.valueOf(drink.getId()));

			List<String> ings = new LinkedList<>();
			if (drink.getIngredients() != null) {
				for (Ingredient ingredient : (List<Ingredient>) (List) drink.getIngredients()) {
					// Ingredients whose id yields no parts are left out. Otherwise each line is
					// part 0, a colon, the amount and part 1; for example, parts A and B with
					// amount 15 give "A: 15 B".
					String[] parts = CoffeeUtils.getIngredientParts(ingredient.getId());
					if (parts != null) {
						ings.add(parts[0] + ": " + ingredient.getAmount() + " " + parts[1]);
					}
				}
			}
			hashMap.put("#ingredients", ings);
			hashMap.put("#toppings", toppings);

			// Back handling is enabled on the description only when a parent module exists.
			screen.init(ScreenHelper.processBack(description, true, parentModule != null),
					InputScreenHelper.createScreenInit(environment, hashMap));
			screen.setListener(new SugarScreenListener(drink));

			context.showScreen(new CommonContentScreen(screen));
			currentScreen = screen;
			
			SoundPlayer.getInstance().play("select_sugar.mp3");
		} catch (InitException ex) {
			log.info(ex, ex);
		}
	}

	// запускаем процесс оплаты
	private void startPayment(Drink drink) {
		log.info("Prepare payment");

		SumScreenDescription ssd = createSSD(environment);

		HashMap<String, Object> localData = new HashMap<>();
		log.info("Redirect data: " + environment.getInitData());
		// Values handed in with the environment are copied first, so the keys set below replace
		// any entries with the same name.
		if (environment.getInitData() != null) {
			PaymentHelper.copyInputValues(environment.getInitData(), localData);
		}

		// id1 carries the drink id when a menu item matched, and otherwise the drink name.
		if (selectedItem != null) {
			localData.put("id1", new InputElement("id1", LocalizedMessages.get("Module.input.coffee.drink.name", locale), Integer.toString(drink.getId())));
		}
		else {
			localData.put("id1", new InputElement("id1", LocalizedMessages.get("Module.input.coffee.drink.name", locale), drink.getNameDrink()));
		}
		// The price shown to the user is the drink cost plus the cost of the topping stored under
		// the drink's added-topping number. Number 0 maps to the empty Topping that
		// ToppingLoadTask stores; a number with no topping adds nothing.
		Topping chosenTopping = toppings.get(drink.getAddToppingNo());
		double toppingCost = chosenTopping != null ? chosenTopping.getCost() : 0;
		// For example, a cost of 50 plus a topping costing 10 gives the text 60.0.
		localData.put("id2", new InputElement("id2", LocalizedMessages.get("Module.input.coffee.drink.cost", locale), Double.toString(drink.getCost() + toppingCost)));
		// sugar holds the value set on the sugar screen. topping is the text form of the added
		// Topping, or "null" when none was set.
		localData.put("sugar", new InputElement("sugar", LocalizedMessages.get("Module.input.coffee.drink.sugar", locale), Integer.toString(drink.getSugar())));
		localData.put("topping", new InputElement("topping", LocalizedMessages.get("Module.input.coffee.drink.topping", locale), drink.getAddTopping() + ""));
		localData.put("#coffee.drink", drink);

		// An integer #newsum passed in the init data overrides the price. A value that does not
		// parse is ignored, and the drink-plus-topping price is used instead.
		Sum operationSum = null;
		Object obj = localData.get("#newsum");
		if ((obj instanceof InputElement)) {
			InputElement ie = (InputElement) obj;
			try {
				operationSum = new Sum(Integer.parseInt(ie.getValue()));
			} catch (Exception ignored) {
			}
		}
		if (operationSum == null) {
			Double paySum = drink.getCost() + toppingCost;
			if (paySum != null) {
				operationSum = new Sum(paySum.doubleValue());
			}
		}

		// A matched menu item supplies its service and commission to the base payment; otherwise
		// both are null.
		if (selectedItem != null) {
			_startPayment(environment, ssd, localData, operationSum, selectedItem.getService(), selectedItem.getCommission());
		} else {
			_startPayment(environment, ssd, localData, operationSum, null, null);
		}
	}

	private void showError(Object object) {
		// message is shown in the user's locale, and eventMessage goes to the problem notifier in
		// English. Null, Exception, StatusCM and String inputs each pick their own texts; any
		// other type leaves both null.
		String message = null;
		String eventMessage = null;
		if (object == null) {
			message = LocalizedMessages.get("Module.input.coffee.message.error", locale);
			eventMessage = LocalizedMessages.get("Module.input.coffee.message.error", Locale.ENGLISH);
		}
		if ((object instanceof Exception)) {
			message = LocalizedMessages.get("Module.input.coffee.message.error.connection", locale);
			eventMessage = LocalizedMessages.get("Module.input.coffee.message.error.connection", Locale.ENGLISH);
		}
		if ((object instanceof StatusCM)) {
			StatusCM scm = (StatusCM) object;
			// Builds a key that ends in the machine's status error, with the generic status
			// message passed as the default. For example, error 5 uses the key ending in status.5.
			message = LocalizedMessages.get(
					new StringBuilder().append("Module.input.coffee.message.error.status.").append(scm.getStatusError()).toString(),
					locale,
					LocalizedMessages.get("Module.input.coffee.message.error.status", locale));
			eventMessage = LocalizedMessages.get(
					new StringBuilder().append("Module.input.coffee.message.error.status.").append(scm.getStatusError()).toString(),
					Locale.ENGLISH,
					LocalizedMessages.get("Module.input.coffee.message.error.status", Locale.ENGLISH));
			log.info(scm.toString());
		}
		if ((object instanceof String)) {
			message = (String) object;
			eventMessage = (String) object;
		}
		// StringBuilder.append turns a null eventMessage into the text "null".
		ProblemNotifier.notifyProblemOnce(new StringBuilder().append(eventMessage).toString());
		log.info("Show error screen");
		DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom, message, 10, DC.cases(1), UserCase.Ok);

		// Closing the dialog cancels the module through ErrorDialogListener.
		dialog.addListener(new ErrorDialogListener());
		context.showDialog(dialog);
	}

	/**
	 * Handles the sugar and topping screen for one drink. It changes that Drink object, which is
	 * then carried into the cup check and payment.
	 */
	final class SugarScreenListener extends ScreenAdapter {
		private final Drink drink;

		private SugarScreenListener(Drink drink) {
			this.drink = drink;
		}

		@Override
		public final void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
			// Saved so that _restore can run it later.
			CoffeeSaleModule2.this.cancelListener = cancelListener;
			log.info(new StringBuilder().append("Selector action: action = ").append(action).append(", data = ").append(data).toString());
			log.info(new StringBuilder().append("Data: ").append(data).toString());

			if (ActionType.isPrev(action)) {
				// Goes back to a drink list built from the drinks already loaded, without asking
				// the machine again.
				showProductSelection();
				return;
			}
			if (ActionType.isExit(action)) {
				cancel(null);
				return;
			}

			if ((ActionType.isNext(action)) && (drink != null)) {
				// The sugar value is parsed as an integer, so it must be plain digits. A missing
				// sugar entry or non-integer text throws here.
				int amountSugar = Integer.parseInt(((InputElement) data.get("sugar")).getValue());
				drink.setSugar(amountSugar);

				// The topping entry is read only for drinks with a recipe topping, matching the
				// screen type chosen in showSugarScreen. The added Topping is whatever toppings
				// holds for that number, which may be null.
				if ((drink.getToppingNoByRecipe() != 0)) {
					int toppingNo = Integer.parseInt(((InputElement) data.get(TOPPING_NO_ID)).getValue());
					drink.setAddToppingNo(toppingNo);
					drink.setAddTopping(toppings.get(toppingNo));
				}
				// The next step is the cup check, which leads on to payment.
				executor.getChequeContext().execute(new CupCheckTask(drink));
			}
		}

		@Override
		public final void onLocale(Locale locale) {
			// Only the environment's locale is updated. The locale field used for this module's
			// messages keeps the value set in _start.
			if (CoffeeSaleModule2.this.environment != null) {
				CoffeeSaleModule2.this.environment.setLocale(locale);
			}
		}
	}

	final class SelectorScreenListener extends ScreenAdapter {

		private SelectorScreenListener() {
		}

		@Override
		public final void onAction(String action, Map<String, Object> data, final Runnable cancelListener) {
			CoffeeSaleModule2.this.cancelListener = cancelListener;
			log.info(new StringBuilder().append("Selector action: action = ").append(action).toString());
			log.info(new StringBuilder().append("Data: ").append(data).toString());

			// On the drink list, both Prev and Exit leave the module.
			if (ActionType.isPrev(action) || ActionType.isExit(action)) {
				cancel(null);
				return;
			}

			if (ActionType.isNext(action)) {

				// This is the Drink put into the item's custom data in showProductSelection.
				Drink drink = (Drink) data.get("#coffee.drink");
				// Toppings are loaded only for available drinks. For an unavailable drink, a
				// warning is shown, and closing it runs the screen's cancel listener.
				if (drink.isAvailable()) {
					executor.getChequeContext().execute(new ToppingLoadTask(drink));
				} else {
					log.info("Show warning screen.");
					log.info(drink.getNameDrink() + " is not available for prepare");
					DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom,
							LocalizedMessages.get("Module.input.coffee.drink.available.false", locale),
							3, DC.cases(8, locale), UserCase.Ok);
					dialog.addListener(new DialogListener() {
						@Override
						public final void dialogClosed(UserCase userCase) {
							PaymentHelper.runIfPresent(cancelListener);
						}
					});
					context.showDialog(dialog);
				}
			}
		}

		@Override
		public final void onLocale(Locale locale) {
			if (CoffeeSaleModule2.this.environment != null) {
				CoffeeSaleModule2.this.environment.setLocale(locale);
			}
		}
	}

	final class ToppingLoadTask implements Task2 {
		private final Drink drink;

		public ToppingLoadTask(Drink drink) {
			this.drink = drink;
		}

		@Override
		public final Object execute() {
			try {
				Map<Integer, Topping> tpgs = new HashMap<>();

				// Asks for topping numbers 1 to 3.
				for (int i = 1; i < 4; i++) {
					Object object = CoffeeMachine.getDefaultInstance().getTopping(i);
					log.info(new StringBuilder().append("При запросе топпинга ").append(i).append(" получен object = ").append(object).toString());
					if (object != null) {
						if ((object instanceof Topping)) {
							Topping t = (Topping) object;
							tpgs.put(Integer.valueOf(i), t);
						}
						// Key 0 gets an empty Topping as soon as any number returns a non-null
						// object, even one that is not a Topping. If all three return null, the
						// map stays empty.
						tpgs.put(Integer.valueOf(0), new Topping());
					}
				}
				return tpgs;
			} catch (Exception ex) {
				log.error(ex, ex);
				// The exception is returned as the result, so onComplete shows it as an error.
				return ex;
			}
		}

		@Override
		public final void onComplete(Object object) {
			// A null result, or any result that is neither an Exception nor a Map, ends the flow
			// with no screen and no error.
			if (object == null)
				return;
			if ((object instanceof Exception)) {
				showError(object);
			} else {
				if ((object instanceof Map)) {
					// Replaces toppings left from an earlier drink before the sugar screen reads
					// them.
					toppings = ((Map<Integer, Topping>) object);
					showSugarScreen(drink);
				}
			}
		}

		@Override
		public final String getTitle() {
			return LocalizedMessages.get("Module.input.coffee.products.request.wait", locale);
		}
	}

	final class DrinkLoadTask implements Task2 {

		@Override
		public final Object execute() {
			Object object = null;
			try {
				object = CoffeeMachine.getDefaultInstance().getDrinks();
			} catch (Exception ex) {
				log.error(ex, ex);
				// The exception becomes the result so that onComplete can show it.
				object = ex;
			}
			return object;
		}

		@Override
		public final void onComplete(Object object) {
			log.info(new StringBuilder("Recived answer: ").append(object).toString());
			// Null results and results that are not a Map show nothing further.
			if (object != null) {
				if ((object instanceof Exception)) {
					showError(object);
				} else {
					if ((object instanceof Map)) {
						drinks = ((Map<String, Drink>) object);

						// Collects every menu item that has a drink-id property.
						MenuByPropertyVisitor visitor = new MenuByPropertyVisitor("drink-id");
						MenuUtils.processMenu(visitor);
						menuItems = visitor.getItems();

						// Filtering runs only when such menu items exist. With none, all drinks
						// are kept, null entries included.
						if ((drinks != null) && (!menuItems.isEmpty())) {
							Iterator<Map.Entry<String, Drink>> iterator = drinks.entrySet().iterator();
							while (iterator.hasNext()) {
								Map.Entry<String, Drink> e = iterator.next();
								if (e.getValue() == null) {
									// Removal goes through the iterator so the map can shrink
									// while it is being traversed.
									iterator.remove();
								} else {
									boolean found = false;
									for (MenuItem mi : menuItems) {
										// For example, drink id 12 is kept only if some menu item
										// has drink-id "12".
										if (Integer.toString(e.getValue().getId()).equals(mi.getService().getProperties().get("drink-id"))) {
											found = true;
											break;
										}
									}
									if (!found) {
										iterator.remove();
									}
								}
							}

						}
						showProductSelection();
					}
				}
			}
		}

		@Override
		public final String getTitle() {
			return LocalizedMessages.get("Module.input.coffee.products.request.wait", locale);
		}
	}

	final class ErrorDialogListener implements DialogListener {
		@Override
		public final void dialogClosed(UserCase userCase) {
			// Closing any error dialog ends the module by cancelling.
			cancel(null);
		}
	}

	/**
	 * Asks the machine whether the customer must be asked about a cup, records the answer on the
	 * drink, and then starts payment.
	 */
	final class CupCheckTask implements Task2 {
		private final Drink drink;

		public CupCheckTask(Drink drink) {
			this.drink = drink;
		}

		@Override
		public final String getTitle() {
			return LocalizedMessages.get("Module.input.coffee.products.request.wait", locale);
		}

		@Override
		public final Object execute() {
			Object object = null;
			try {
				boolean needCupAsks = CoffeeMachine.getDefaultInstance().isNeedCupAsks();
				log.info(new StringBuilder().append("show cup asking dialog: ").append(needCupAsks).toString());
				object = Boolean.valueOf(needCupAsks);
			} catch (Exception ex) {
				log.error(ex, ex);
				object = ex;
			}
			return object;
		}

		@Override
		public final void onComplete(Object object) {
			// Only a true answer shows the cup dialog, and payment then starts from the dialog's
			// close handler.
			if (((object instanceof Boolean)) && ((Boolean) object).booleanValue()) {
				DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom,
						LocalizedMessages.get("Module.input.coffee.dialog.cup", locale),
						15, DC.cases(24, locale), UserCase.Ok);
				dialog.addListener(new DialogListener() {
					@Override
					public final void dialogClosed(UserCase userCase) {
						log.info(new StringBuilder().append("Пользователь выбрал ").append(userCase).toString());
						// Ok means a cup is needed; any other case means no cup.
						if (userCase == UserCase.Ok) {
							drink.setNeedCup(true);
						} else {
							drink.setNeedCup(false);
						}
						startPayment(drink);
					}
				});
				context.showDialog(dialog);
				return;
			}
			// An exception is only logged. Like a false answer or any other result, it falls
			// through to assuming a cup is needed.
			if ((object instanceof Exception)) {
				log.error(
						"Не могу обработать ответ на запроса стаканчика. Используется старая версия кофемашины",
						(Exception) object);
			}
			this.drink.setNeedCup(true);
			startPayment(this.drink);
		}
	}

	/**
	 * Payment entry of the menu item's service, set in _start. It is null when the entry is absent
	 * or empty.
	 */
	private String paymentType;
}
