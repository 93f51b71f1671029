/*
 * Runs a free-drink bonus flow after a payment. doPresent checks the session pack and then, on a
 * separate thread, looks for the first promo that applies to the first payment's sum, date,
 * service id and code. If the payment already carries a chosen drink, that drink goes straight to
 * preparation. Otherwise the customer is asked whether they want a drink; the machine status is
 * checked, the drink list is loaded, and a product screen and then a sugar screen lead to
 * preparation. Machine calls run as tasks on two CoffeeWaitContext workers, and listener inner
 * classes receive the results and show the next screen or dialog. The fields environment, promoId,
 * selectedDrink and drinksByName carry state between these steps.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.Drink;
import coffee.machine.model.Ingredient;
import coffee.machine.model.StatusCM;

import i18n.LocalizedMessages;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task2;
import ru.torteza.application.CommonContentScreen;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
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
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.present.PresentModule;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.adv.Promo;
import ru.torteza.sound.SoundPlayer;

public final class CoffeeBonusPresenter extends PresentModule {
	
	/**
	 * Key under which a Drink is stored. It is used in the first payment's data when the drink was
	 * chosen beforehand, and in each product selector item's custom data, where
	 * ProductSelectListener reads it back.
	 */
	private static String DRINK_BONUS_KEY="#coffee.bonus.drink";

	Environment environment;
	Logger logger=Logger.getLogger("pay");

	/**
	 * Drinks from the coffee machine, filled in by DrinkLoadTask.onComplete. While this is null,
	 * showProductSelection shows an empty-list error instead of the screen.
	 */
	private Map<String, Drink> drinksByName;

	/**
	 * Drink picked on the product screen. SugarScreenListener prepares this object, which in this
	 * flow is the same one it was given.
	 */
	private Drink selectedDrink;

	/**
	 * Id of the applicable promo. offerDrink sets it, and it is passed to PresentListener when
	 * preparation starts from the sugar screen.
	 */
	private int promoId;
	
	StartListener startListener=new StartListener();
	/**
	 * defaultWorker runs the status check and drink loading; finalWorker, named coffee-final, runs
	 * drink preparation.
	 */
	CoffeeWaitContext defaultWorker;

	private CoffeeWaitContext finalWorker;
	
	public CoffeeBonusPresenter(AppContext context) {
		super(context);
		defaultWorker=new CoffeeWaitContext(context);
		finalWorker=new CoffeeWaitContext(context,"coffee-final");
	}

	@Override
	protected void doPresent(Environment environment) {
		// Stored first because every screen, dialog and message built later reads its locale.
		this.environment=environment;
		Drink drink=null;
		// Only a value that is a Drink counts as a preselected drink. A missing key or any other
		// value leaves drink null, which leads to the selection flow.
		@SuppressWarnings("unchecked")
		//ищем заранее выбранный напиток в платеже
		Map<String, Object> data = Session.getInstance().getPack().getPayments().get(0).getData();
		if (data.get(DRINK_BONUS_KEY) instanceof Drink) {
			drink=(Drink)data.get(DRINK_BONUS_KEY);
		}
		// Promo checking starts only when the pack's payment type is not 1 and its output sum is
		// non-empty. The check runs on its own thread, so doPresent returns at once.
		if (Session.getInstance().getPack().getPaymentType()!=1&&!Session.getInstance().getPack().getSumResult().getOut().isEmpty()) {
			//проверяем промо
			Thread thread = new Thread(new PromoCheckTask(drink),"NtsCoffeePresentThread");
			thread.start();
		} else {
			logger.info("Drink not found or no payment");
			goToMainMenu();
		}
	}
	
	/**
	 * Выясняет действует ли на платеж указанная акция
	 * @param sum - сумма платежа 
	 * @param date - дата платежа
	 * @param code - код услуги
	 * @param logger - журнал работы приложения
	 */
	public  static boolean isPromoApplicable(Promo promo, Sum sum, Date date, int serviceId, int code, Logger logger) {
		// Checks run in order, and the first one that fails logs its reason and returns false. A
		// promo without a start date never applies, while a missing end date means no end.
		if (promo.getBegin()==null||promo.getBegin().after(date)) {
			logger.info("Cancel by promo start date");
			return false;
		}
		if (promo.getEnd()!=null&&promo.getEnd().before(date)) {
			logger.info("Cancel by promo end date");
			return false;
		}
		if (promo.getPrizeType()!=1) {
			logger.info("Cancel by promo prize");
			return false;
		}
		// The promo's minimum payment is compared with the basic sum only. For example, a promo
		// payment sum of 100 passes a basic sum of 100 but fails one of 99.
		if (promo.getPaymentSum()>sum.getBasicSum()) {
			logger.info("Cancel by promo sum");
			return false;
		}
		// A non-blank services list takes priority, and the codes list is then ignored. With
		// neither list set, the promo applies to any service.
		boolean result = true;
		if (promo.getServices()!=null&&!promo.getServices().trim().isEmpty()) {
			result = false;
			String[] split = promo.getServices().split(",");
			for (String s:split) {
				try {
					// Entries are comma-separated integers, and an unparsable entry is skipped.
					// For services "12, x, 7" and serviceId 7, 12 does not match, x is ignored and
					// 7 makes the result true.
					int containedId = Integer.parseInt(s.trim());
					if (containedId==serviceId) {
						result = true;
						break;
					}
				} catch (Exception e) {
				}
			}
			if (result==false) {
				logger.info("Cancel by promo service");
			}
		} else if (promo.getCodes()!=null&&!promo.getCodes().trim().isEmpty()) {
			// Same matching as for services, but compared against the service code.
			result = false;
			String[] split = promo.getCodes().split(",");
			for (String s:split) {
				try {
					int containedCode = Integer.parseInt(s.trim());
					if (containedCode==code) {
						result = true;
						break;
					}
				} catch (Exception e) {
				}
			}
			if (result==false) {
				logger.info("Cancel by promo service code");
			}
		}
		return result;
	}

	
	private void offerDrink(Drink preferred, int promoId2) {
		// Kept in the field so the sugar screen, reached later through the selection flow, can
		// pass it to PresentListener.
		this.promoId=promoId2;
		if (preferred==null) {
			SoundPlayer.getInstance().play("free_drink.mp3");
			//напиток заранее не выбран, предлагаем его выбрать
			DialogScreen dialogScreen=ComponentFactory.getInstance().createDialog(DialogType.Custom, LocalizedMessages.get("Module.present.coffee.drink.want-drink", environment.getLocale()), 60, DC.cases(24,environment.getLocale()), UserCase.Cancel);
			dialogScreen.addListener(new DialogListener(){

				@Override
				public void dialogClosed(UserCase usercase) {
	                if (UserCase.Ok.equals(usercase)) {
	                	logger.info("User wants drink");
	                	// The machine status is checked first. StartListener then loads the drink
	                	// list on success or shows an error on failure.
	                	defaultWorker.getChequeContext().execute(new CoffeeStatusTask(startListener,LocalizedMessages.get("Module.input.coffee.request.wait", environment.getLocale()),Integer.valueOf(2),environment.getLocale()));
	                } else {
	                	logger.info("User don't wants drink");
	                	// Any result other than Ok returns to the main menu.
	                	goToMainMenu();
	                }
				}});
			context.showDialog(dialogScreen);
			
		} else {
			//готовим напиток в соответствии с выбором
			finalWorker.getChequeContext().execute(new PrepareDrinkTask(new PresentListener(promoId,preferred),LocalizedMessages.get("Module.processing.coffee.making.wait", environment.getLocale()),preferred));
		}
	}

	/**
	 * Builds two messages, one in the screen locale for the customer and one in English for the
	 * problem notifier, chosen by the type of message. Null is a generic error, an Exception a
	 * connection error, a StatusCM a status-specific text, and a String is used as is.
	 */
	private void showError(Object message) {
		String userMessage=null;
		String logMessage = null;
		if (message == null) {
			//общая ошибка
			userMessage=LocalizedMessages.get("Module.input.coffee.message.error", environment.getLocale());
			logMessage=LocalizedMessages.get("Module.input.coffee.message.error",Locale.ENGLISH);
		} else if (message instanceof Exception) {
			//ошибка соединения с кофеваркой
			userMessage=LocalizedMessages.get("Module.input.coffee.message.error.connection", environment.getLocale());
			logMessage=LocalizedMessages.get("Module.input.coffee.message.error.connection",Locale.ENGLISH);
		} else if (message instanceof StatusCM) {
			//ошибка в ответе кофеварки
			StatusCM status=(StatusCM)message;
			// The key includes the machine's error code. When no text exists for that code, the
			// general status message passed as the third argument is used.
			logMessage=LocalizedMessages.get("Module.input.coffee.message.error.status."+status.getStatusError(), Locale.ENGLISH,
					LocalizedMessages.get("Module.input.coffee.message.error.status", Locale.ENGLISH));
			userMessage=LocalizedMessages.get("Module.input.coffee.message.error.status."+status.getStatusError(), environment.getLocale(),
					LocalizedMessages.get("Module.input.coffee.message.error.status", environment.getLocale()));
			logger.info(status.toString());
		} else if (message instanceof String) {
			//любая другая ошибка
			userMessage=(String)message;
			logMessage=(String)message;
		}
        ProblemNotifier.notifyProblemOnce(logMessage);
		logger.info("Show  error screen");
		// Closing the 10-second error dialog goes to the main menu through ExitDialogListener.
		DialogScreen screen = ComponentFactory.getInstance().createDialog(DialogType.Custom, userMessage, 10, DC.cases(1),UserCase.Ok);
		screen.addListener(new ExitDialogListener());
        context.showDialog(screen);	
	}

	private void showProductSelection() {
		logger.info("Show select products screen");
		if (drinksByName != null) {
			List<SelectorItem> items = new LinkedList<SelectorItem>();
			// Each item shows the drink name and uses the drink id as its value. It carries the
			// Drink itself under DRINK_BONUS_KEY and the drink's cost as its transaction sum.
			for (Drink drink:drinksByName.values()) {
				SelectorItem item = new SelectorItem(""+drink.getNameDrink(), drink.getId()+"");
				Map<String, Object> customData = new HashMap<String, Object>();
				customData.put(DRINK_BONUS_KEY, drink);
				item.setCustomData(customData);
				item.setData(new Data());
				item.getData().setSum(new TransactionSum((float) drink.getCost()));
				items.add(item);
			}
			SelectorField field = new SelectorField();
			field.setStore(new StaticStore(items));
			
			List<IdentityField> fields = new LinkedList<IdentityField>();
			fields.add(field);
			
			ScreenDescription description = new ScreenDescription("selector-coffee");
			description.setTitle(LocalizedMessages.get("Module.input.coffee.products.title", environment.getLocale()));
			description.setDecor("coffee-image");
			description.setSequence(new FieldSequence(fields));
			description.setButtons(InputScreenHelper.createCommissionButtons());
			//не показывать кнопку Назад
			description.getButtons().remove("Prev");
			CommonScreen screen = CommonScreenStore.getScreen(description.getType());
			try {
				screen.init(description, InputScreenHelper.createScreenInit(environment, new HashMap()));
				screen.setListener(new ProductSelectListener());
		        context.showScreen(new CommonContentScreen(screen));			
		        SoundPlayer.getInstance().play("select_drink.mp3");	
			} catch (InitException e) {
				logger.info(e,e);
			}			
		} else {
			showError(LocalizedMessages.get("Module.input.coffee.products.empty", environment.getLocale()));
		}
	}


	private void showSugarScreen(Drink drink) {
		if (drink != null) {
				Keyboard keyboard = new Keyboard(KeyboardType.Digital);
	
				NumericField field = new NumericField();
	
				// 0..6
				field.setId("sugar");
				field.setTitle(LocalizedMessages.get("Module.input.coffee.sugar.amount", environment.getLocale()));
				field.setKeyboard(keyboard);
				field.setFilter(new DigitalFilter(false));
				field.setFormatter(new VoidFormatter());
				field.setDataFormatter(new VoidFormatter());
				field.setModificator(new VoidModificator());
				// Accepts values in the range 0 to 6.
				field.setValidator(new NumericRangeValidator(Collections.singletonList(new Range(0.0f, 6.0f))));
	
				field.setUnitCount(1);
				field.setDecimalCount(1);
				// Defaults to 2 when the drink needs sugar, otherwise to the drink's own sugar
				// value.
				field.setDefaultValue(drink.isNeedSugar() ? "2" : String.valueOf(drink.getSugar()));
	
				FieldSequence sequence = new FieldSequence();
				sequence.setFields(Arrays.asList((IdentityField) field));
	
				ScreenDescription description = new ScreenDescription();
				description.setTitle(drink.getFullNameDrink());
				description.setSequence(sequence);
				Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
				buttons.put("Prev", new ButtonInit(null));
				buttons.put("Exit", new ButtonInit(null));
				buttons.put("Next", new ButtonInit(null));
				description.setButtons(buttons);

			CommonScreen screen = CommonScreenStore.getScreen("coffee-info");
			try {
				Map<String, Object> customData=new HashMap<String, Object>();
				// Extra data for the coffee-info screen: the sugar flag, the drink id and the
				// ingredient lines.
				customData.put("#sugar", drink.isNeedSugar());
				customData.put("#drink-id", String.valueOf(drink.getId()));
				List<String> ingredients=new LinkedList<String>();
				if (drink.getIngredients()!=null) {
					for (Ingredient ingredient:(List<Ingredient>) (List) drink.getIngredients()) {
						// Ingredient ids that CoffeeUtils cannot split return null and are
						// skipped. The others become lines of the form name: amount unit.
						String[] ingr = CoffeeUtils.getIngredientParts(ingredient.getId()); 
						if (ingr!=null) {
							ingredients.add(ingr[0]+": "+ingredient.getAmount()+" "+ingr[1]);
						}
					}
				}	
				customData.put("#ingredients", ingredients);
				screen.init(ScreenHelper.processBack(description, true, true), InputScreenHelper.createScreenInit(environment, customData));				
				screen.setListener(new SugarScreenListener(drink));
		        context.showScreen(new CommonContentScreen(screen));			
		        SoundPlayer.getInstance().play("select_sugar.mp3");	
			} catch (InitException e) {
				logger.info(e,e);
			}
		} else {
			showError(LocalizedMessages.get("Module.input.coffee.products.notset", environment.getLocale()));
		}
	}

	final void goToMainMenu() {
		logger.info("Goto main menu");
	    context.returnToMainMenu();
		// The finish message is logged after the return, in the screen locale.
		Logger.getLogger("pay").info(LocalizedMessages.get("Module.finish", environment.getLocale()));		
	}
	
	/**
	 * Если пользователь нажал выход, запрашиваем подтверждение, чтобы защитить его от случайного выхода
	 */
	private void confirmDiscardGift() {
		// 15-second confirmation dialog. Only Ok leaves for the main menu; any other result does
		// nothing further.
		DialogScreen dialogScreen=ComponentFactory.getInstance().createDialog(DialogType.Custom, LocalizedMessages.get("Module.present.coffee.drink.discard-gift", environment.getLocale()), 15, DC.cases(24,environment.getLocale()), UserCase.Cancel);
		dialogScreen.addListener(new DialogListener(){

			@Override
			public void dialogClosed(UserCase usercase) {
                if (UserCase.Ok.equals(usercase)) {
                	logger.info("User don't wants drink");
                	goToMainMenu();
                } 
			}});
		context.showDialog(dialogScreen);			
	}

	/**
	 * Handles the sugar screen buttons for one drink.
	 */
	final class SugarScreenListener extends ScreenAdapter {

		private Drink drink;

		private SugarScreenListener(Drink drink) {
			this.drink = drink;
		}


		@Override
		public void onAction(String action, Map<String, Object> data, Runnable afterExecute) {
			logger.info("Selector action: action = "+action+", data = "+data);
			logger.info("Data: "+data);
			if (ActionType.isPrev(action)) {
	            	showProductSelection();
			} else if (ActionType.isExit(action)) {
				//подтверждаем отказ от подарка
				confirmDiscardGift();
			} else if (ActionType.isNext(action)&&drink!=null) {	
				//выбор сделан, записываем в Drink сахар
				InputElement field=(InputElement)data.get("sugar");
				// The entered sugar value is parsed as an integer and written into the drink,
				// which is the object prepared next.
				int amountSugar=Integer.parseInt(field.getValue());
				drink.setSugar(amountSugar);
				//готовим напиток
            	finalWorker.getChequeContext().execute(new PrepareDrinkTask(new PresentListener(promoId,selectedDrink),LocalizedMessages.get("Module.processing.coffee.making.wait", environment.getLocale()),selectedDrink));			
			}
			// afterExecute runs after every action, including actions that open another screen or
			// dialog.
			PaymentHelper.runIfPresent(afterExecute);
		}

	}
	
	/**
	 * Handles the product selector screen.
	 */
	final class ProductSelectListener extends ScreenAdapter {

		


		@Override
		public void onAction(String action, Map<String, Object> data, final Runnable afterExecute) {
			logger.info("Selector action: action = "+action);
			logger.info("Data: "+data);
			if (ActionType.isPrev(action)) {
				//кнопка Назад не показывается
			} else if (ActionType.isExit(action)) {
				confirmDiscardGift();
			} else if (ActionType.isNext(action)) {
				// The chosen item's Drink is read back under DRINK_BONUS_KEY and remembered in
				// selectedDrink, so the sugar screen's listener can prepare it.
				@SuppressWarnings("unchecked")
				//определяем напиток
				Drink drink=(Drink)data.get(DRINK_BONUS_KEY);
            	selectedDrink=drink;
            	// An unavailable drink gets a 3-second warning instead of the sugar screen.
            	// afterExecute runs when that dialog closes as well as at the end of this method.
            	if (drink.isAvailable()) {
            		showSugarScreen(drink);
            	} else {
            		logger.info("Show warning screen.");
            		logger.info(drink.getNameDrink()+" is not available for prepare");
					DialogScreen dialogScreen=ComponentFactory.getInstance().createDialog(DialogType.Custom,LocalizedMessages.get("Module.input.coffee.drink.available.false", environment.getLocale()), 3, DC.cases(8,environment.getLocale()), UserCase.Ok);
					dialogScreen.addListener(new DialogListener(){
	
						@Override
						public void dialogClosed(UserCase usercase) {
							PaymentHelper.runIfPresent(afterExecute);
						}});
					context.showDialog(dialogScreen);	
            	}
			}
			PaymentHelper.runIfPresent(afterExecute);
		}
	}


	/**
	 * Fetches the drink map from the coffee machine on a worker. An exception is returned as the
	 * result rather than thrown, so onComplete can show it.
	 */
	final class DrinkLoadTask implements Task2 {
		


		/* (non-Javadoc)
		 * @see ru.torteza.app.task.Task2#execute()
		 */
		@Override
		public Object execute() {
			Object result=null;
			try {
				result=CoffeeMachine.getDefaultInstance().getDrinks();				
			} catch (Exception e) {
				result=e;
				e.printStackTrace();
				logger.error(e,e);
			}
			return result;
		}

		/* (non-Javadoc)
		 * @see ru.torteza.app.task.Task2#getTitle()
		 */
		@Override
		public String getTitle() {
			return LocalizedMessages.get("Module.input.coffee.products.request.wait", environment.getLocale());
		}

		/* (non-Javadoc)
		 * @see ru.torteza.app.task.Task2#onComplete(java.lang.Object)
		 */
		@Override
		public void onComplete(Object data) {
			logger.info("Recived answer: "+data);
        	// A null result, or one that is neither an Exception nor a Map, leads to no further
        	// screen.
        	if (data!=null) {
        		if (data instanceof Exception) {
        			showError(data);
        		} else if (data instanceof Map) {
    			@SuppressWarnings("unchecked")
					Map<String, Drink> drinks=(Map<String, Drink>)data;
            		drinksByName=drinks;
               		showProductSelection();
        		}
        	}			
		}

	}
	/**
	 * Returns to the main menu however the dialog was closed.
	 */
	final class ExitDialogListener implements DialogListener {

		@Override
		public void dialogClosed(UserCase usercase) {
			goToMainMenu();
		}
		
	}

	/**
	 * Reports a finished or failed preparation for the promo and drink captured at construction.
	 */
	final class PresentListener implements CoffeeTaskListener {
		private int promoId;
		private Drink drink;

		private PresentListener(int promoId, Drink drink) {
			this.promoId = promoId;
			this.drink=drink;
		}
		@Override
		public void onDone() {
			// Records the bonus drink against the first payment with its name, sugar amount and
			// promo, then counts a Present event for the promo.
			CoffeeUtils.processBonusDrink(context,Session.getInstance().getPack().getPayments().get(0),drink.getNameDrink(),drink.getSugar(),promoId);
			//пишем в журнал
			AppEnvironment.getInstance().addAdvEvent(promoId, AdvStatisticType.Present);
			SoundPlayer.getInstance().play("done_thanks.mp3");
			DialogScreen screen = ComponentFactory.getInstance().createCompleteDialog(DialogType.Custom, LocalizedMessages.get("Module.present.coffee.take", environment.getLocale()), 15, DC.cases(1,environment.getLocale()),UserCase.Ok);
			screen.addListener(new ExitDialogListener());
	        context.showDialog(screen);				
		}
		@Override
		public void onFailed(Object message) {
			// The failure message is not shown; the customer gets a generic text and returns to
			// the main menu on close.
			DialogScreen screen = ComponentFactory.getInstance().createCompleteDialog(DialogType.Custom, LocalizedMessages.get("Module.present.coffee.take.error", environment.getLocale()), 15, DC.cases(1,environment.getLocale()),UserCase.Ok);
			screen.addListener(new ExitDialogListener());
	        context.showDialog(screen);				
		}
	}
	
	/**
	 * Reuses CoffeeStatusTask with null for its Integer argument, but replaces the work: it
	 * prepares the drink and then reads the machine status as the result.
	 */
	final class PrepareDrinkTask extends CoffeeStatusTask {

		private Drink drink;

		public PrepareDrinkTask(CoffeeTaskListener listener, String message, Drink drink) {
			super(listener, message, null,CoffeeBonusPresenter.this.environment.getLocale());
			this.drink=drink;
		}

		@Override
		public Object execute() {
			Object result=null;
			try {
			    SoundPlayer.getInstance().play("preparing_drink.mp3");
				CoffeeMachine.getDefaultInstance().prepareDrink(drink);
				result=CoffeeMachine.getDefaultInstance().getStatus();
			} catch (Exception e) {
				// Failures are returned as the result, not thrown.
				result=e;
			}
			return result;
		}
		
	}

	/**
	 * Listener for the status check started from the drink offer dialog.
	 */
	final class StartListener implements CoffeeTaskListener {

		
		@Override
		public void onDone() {
			// The drink list is loaded on the same defaultWorker after the status check succeeds.
			defaultWorker.getChequeContext().execute(new DrinkLoadTask());
		}

		@Override
		public void onFailed(Object message) {
		    showError(message);
		}}

	/**
	 * Returns to the main menu when a custom dialog closes.
	 */
	final class CustomCloseListener implements CustomDialogListener {

		@Override
		public void onClose(Object data) {
			goToMainMenu();
		}
		
	}

	/**
	 * Finds the first applicable promo on the thread started by doPresent, then either offers the
	 * drink or ends the flow.
	 */
	final class PromoCheckTask implements Runnable {
		private Drink drink;

		public PromoCheckTask(Drink drink) {
			super();
			this.drink = drink;
		}

		@Override
		public void run() {
			// The sum check is repeated here, with a null guard on the sum result.
			if (Session.getInstance().getPack().getSumResult()!=null&&!Session.getInstance().getPack().getSumResult().getOut().isEmpty()) {
				boolean promoExists=false;
				// Date fallback order: the first payment's date, then the pack date, then the
				// current time.
				Date paymentDate=Session.getInstance().getPack().getPayments().get(0).getDate();
				if (paymentDate==null) {
					paymentDate=Session.getInstance().getPack().getDate();
				}
				if (paymentDate==null) {
					paymentDate=new Date();
				}
				logger.info("Promos: "+Arrays.toString(environment.getPromos()));
				Sum sum=null;
				// The provider output sum is used when present and non-empty; otherwise the output
				// sum is used.
				if (Session.getInstance().getPack().getSumResult().getOutProv()!=null&&!Session.getInstance().getPack().getSumResult().getOutProv().isEmpty()) {
					sum=Session.getInstance().getPack().getSumResult().getOutProv();
				} else {
					sum=Session.getInstance().getPack().getSumResult().getOut();
				}
				logger.info("Pack sum: "+sum);
				for (Promo promo:environment.getPromos()) {
					// Promos are tried in order, and only the first applicable one is offered.
					if (isPromoApplicable(promo, sum, paymentDate,Session.getInstance().getPack().getService().getId(),Session.getInstance().getPack().getService().getCode(),logger)) {
						promoExists=true;
						offerDrink(drink,promo.getId());
						break;
					}
				}
				// With a preselected drink and no promo, the customer is told there is no present.
				// With no drink and no promo, the flow returns to the main menu without a dialog.
				if (drink!=null&&!promoExists) {
					DialogScreen screen = ComponentFactory.getInstance().createCompleteDialog(DialogType.Custom, LocalizedMessages.get("Module.present.coffee.no-present", environment.getLocale()), 15, DC.cases(1,environment.getLocale()),UserCase.Ok);
					screen.addListener(new ExitDialogListener());
			        context.showDialog(screen);				
				} else if (!promoExists) {
					goToMainMenu();
				}
			}
		}
		
	}
	
}
