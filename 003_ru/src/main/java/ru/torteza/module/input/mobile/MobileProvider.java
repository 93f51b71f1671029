/*
 * Runs the mobile top-up input flow: it shows a ten-digit phone number screen, works out which
 * operator the number belongs to, asks for confirmation, and hands off to online verification and
 * payment. _start builds the input description and shows it. InputScreenListener takes the entered
 * number, rewrites it by city rules, and looks it up in federal capacities, then city ranges, then
 * optionally online. The dialog listeners and ConfirmScreenListener route back into showConfirm,
 * verifyNumber or startPayment. All steps share the module's fields and the screen, description
 * and listener last recorded, which _restore uses to rebuild the screen.
 */
package ru.torteza.module.input.mobile;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.PaymentOperations;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.sound.SoundPlayer;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.MobileSearchVisitor;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.checkbox.CheckBoxField;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.RegexFormatter;
import ru.torteza.input.model.field.text.RegexValidator;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.ExtraButton;
import ru.torteza.input.model.screen.description.ConfirmScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.ScreenActionHandler;
import ru.torteza.provider.CommissionVerifyListener;
import ru.torteza.provider.ProviderVerifier;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.Commission;
import ru.torteza.srv.api.verify.ArgumentType;
import ru.torteza.srv.api.verify.VerifyDataItem;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;

/**
 * Each step runs from a screen or dialog callback, so the fields below carry state between
 * callbacks. service, commission, selectedMenuItem and phoneNumber are package-visible because the
 * dialog listener classes in this package read and write them.
 */
public final class MobileProvider extends AbstractInputModule {
	/**
	 * Handles the online checks: verifyNumberWithCommission before payment, verifyData for numbers
	 * no capacity table resolves, and reportNumberFault when the user pays to an unresolved
	 * number.
	 */
	final ProviderVerifier    provider;
	// Для онлайн проверки при необходимости
	private final VerifyCallback         verifyCallback;

	// Определение оператора по городским номерам
	private final ProviderResolver cityResolver = new ProviderResolver();

	// Обработчик экранов
	private final ScreenActionHandler screenHandler;

	// Пункт меню, по которому был запущен модуль
	MenuItem originalMenuItem;
	// Пункт меню, к которому мы перешли при смене оператора
	MenuItem selectedMenuItem;
	Service  service;
	Commission commission;

	private Locale locale;

    private String cityCode;


	private LocalCapacityElement[] cityRanges;

	/**
	 * Set in _start from the menu item's flags. When true, a number that neither federal
	 * capacities nor city ranges resolve is checked on the server instead of asking the user.
	 */
	private boolean onlineVerify;

	/**
	 * When true, the entered number is taken as typed, with no city rewrite or capacity lookup,
	 * and showConfirm pays directly when no confirm screen applies.
	 */
	private final boolean bdpnServer;
	Environment environment;
	private Restorable parentModule;
	/**
	 * Holds the input values: the initial data, then the number screen's map (which replaces this
	 * one on Next), the SMS consent value and the items returned by verification. It is passed to
	 * every screen init and to payment.
	 */
	private Map<String, Object> dataContext;
	private ScreenDescription mainDescription;
	/**
	 * currentScreen, currentDescription and currentListener describe the screen last shown, so
	 * _restore can rebuild it. initScreen sets the last two; its callers set the first.
	 */
	private CommonScreen currentScreen;
	private ScreenDescription currentDescription;
	private ScreenListener currentListener;
	/**
	 * Screen names come from settings with defaults and are looked up in CommonScreenStore each
	 * time a screen is shown.
	 */
	private final String numberScreenName;
	private final String confirmScreenName;
	private final String sumScreenType;

	public MobileProvider(AppContext context) {
		super(context);
		this.provider = new ProviderVerifier(context);
		this.verifyCallback = new VerifyCallback();
		this.screenHandler = new InputScreenListener(context);
		numberScreenName = AppDefaults.getInstance().getStringValue("Provider.mobile.screen.number", "digital");
		confirmScreenName = AppDefaults.getInstance().getStringValue("Provider.mobile.screen.confirm", "confirm");
		sumScreenType = AppDefaults.getInstance().getStringValue("Provider.mobile.screen.sum", "sum");
		// True only when the setting is exactly "1"; an absent setting also gives false.
		bdpnServer = "1".equals(AppDefaults.getInstance().getStringValue("provider.mobile.bdpn.server"));
	}
	
	@Override
	public final String toString() {
		return "MobileProvider";
	}
	
	/**
	 * Получение исходных данных, инициализация всех внутренних структур.
	 */
	@Override
	protected final void _start(Environment environment, Restorable parent)
			throws DescriptionException, ModuleInitException {
		// Order matters: the environment fields, data context and city rules must be in place
		// before the description is built, because the field's validator and masks take city
		// ranges and showNumberPanel reads service and dataContext.
		this.environment = environment;
		this.parentModule = parent;
		this.locale = environment.getLocale();
		originalMenuItem = environment.getMenuItem();
		// Tests one flag bit. For example, flags 3 gives 3 & 2 = 2, so online verification is on;
		// flags 1 gives 0, so it is off.
		onlineVerify = (originalMenuItem.getFlags() & 2) > 0;
		commission = originalMenuItem.getCommission();
		service = originalMenuItem.getService();
		// Cleared so that values from an earlier start are not kept.
		phoneNumber = null;
		displayNumber = null;
		cityCode = null;
		// запомним данные в контексте
		this.dataContext = new HashMap<String, Object>();
		screenHandler.init(environment);
		PaymentHelper.copyInputValues(environment.getInitData(), dataContext);
		// Without a point the city code stays null, and the city-specific patterns and masks below
		// are skipped.
		if (environment.getPoint() != null) {
			this.cityCode =environment.getPoint().getCityCode();
			log.info("City code: "+environment.getPoint().getCityCode());
		}
		

		// The same ranges feed the resolver used on Next and applyRules, which may rewrite the
		// entered number.
		cityRanges = LocalCapacityUtils.loadRules(cityCode);
		cityResolver.setRules(cityRanges);

		Keyboard kbr = new Keyboard(KeyboardType.Digital);
		TextField tf = new TextField();
		tf.setId("id1");
		tf.setTitle(LocalizedMessages.get("Provider.mobile.phone.number", this.locale));
		// Ten matches the validator's ten digits and the ten asterisks of the default mask
		// 8(***)***-****.
		tf.setMaxLength(10);
		tf.setKeyboard(kbr);
		tf.setExampleValue(AppDefaults.getInstance().getStringValue("Provider.mobile.input.field.example", "8( ) - -"));
        // Only the country setting "ru", which is also the default, installs MobileFilter; any
        // other value uses VoidFilter.
        if ("ru".equals(AppDefaults.getInstance().getStringValue("Provider.mobile.input.filter.country", "ru"))) {
            tf.setFilter(new MobileFilter());
        } else {
            tf.setFilter(new VoidFilter());
        }
		tf.setHelp(LocalizedMessages.get("Provider.mobile.phone.help", this.locale));
		
		RegexFormatter formatter = new RegexFormatter();
		formatter.setDefaultMask(AppDefaults.getInstance().getStringValue("Provider.mobile.input.mask", "8(***)***-****"));
		formatter.setPadding(' ');
		// The mask map starts empty and is filled below with one entry per city range, keyed by
		// that range's validate regex and mapped to the city's split mask.
		Map<String, String> fm = new HashMap<String, String>();
		formatter.setMasks(fm);
		tf.setFormatter(formatter);
		// The screen shows the number through the data formatter, as parsed fields carry it.
		tf.setDataFormatter(formatter);
		tf.setModificator(new VoidModificator());
		
		List<String> vr = new LinkedList<String>();
		RegexValidator validator = new RegexValidator(vr, null);
		// The first pattern requires ten leading digits; each city range later appends its replace
		// regex to the same list.
		vr.add("^\\d{10}");
		tf.setValidator(validator);
		
		// City entries are added only when there is a city code, a non-empty split mask for it and
		// loaded ranges. If any of these is missing, the list keeps its one pattern and the map
		// stays empty.
		if (cityCode != null && !cityCode.isEmpty()) {
			String localMask = LocalCapacityUtils.findSplit(cityCode);
			if (localMask != null && !localMask.isEmpty()) {
				if (cityRanges != null) {
					for (LocalCapacityElement range: cityRanges) {
						vr.add(range.getReplaceRegex());
						fm.put(range.getValidateRegex(), localMask);
					}
				}
			}
		}

		FieldSequence fs = new FieldSequence();
		// The input screen has a single field, id1, which the Next handler reads back from the
		// screen data.
		List<IdentityField> fields = Arrays.asList(new IdentityField[]{tf});
		fs.setFields(fields);

		ScreenDescription sd = new ScreenDescription();
		sd.setTitle(LocalizedMessages.get("Provider.mobile.phone.screen.title", this.locale));
		sd.setDecor(LocalizedMessages.get("Provider.mobile.phone.screen.decor", this.locale));
		sd.setSequence(fs);
		sd.setId("input");
		// All four buttons get an empty init. showNumberPanel then passes this description through
		// ScreenHelper.processBack together with whether a parent module exists.
		Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
		buttons.put("Commission", new ButtonInit(null));
		buttons.put("Prev", new ButtonInit(null));
		buttons.put("Exit", new ButtonInit(null));
		buttons.put("Next", new ButtonInit(null));
		sd.setButtons(buttons);
		mainDescription = sd;
		
		// A screen init failure surfaces as ModuleInitException, so the module start fails.
		try {
			showNumberPanel();
		} catch(InitException ex) {
			throw new ModuleInitException(ex);
		}
	}
	
	@Override
	protected final void _restore() {
		// Runs the cancel listener that the last screen action handed over, if any. It then resets
		// the menu item, because startPayment may have switched it to the selected operator's
		// item.
		PaymentHelper.runIfPresent(cancelListener);
		environment.setMenuItem(originalMenuItem);
		try {
			// The screen is rebuilt from the last description and listener recorded by
			// initScreen.
			initScreen(currentScreen, currentDescription, 
					InputScreenHelper.createScreenInit(environment, dataContext), 
					currentListener);
		} catch (InitException ex) {
			log.error(ex, ex);
		}
		// The screen is shown even when re-initialisation failed and was only logged.
		context.showScreen(new KeyboardFocusContentScreen(currentScreen));
		
	}

	@Override
	protected final SumScreenDescription _createSSD(Environment environment) {
		// Uses the common sum description, but with the screen type taken from settings.
		SumScreenDescription ssd = InputScreenHelper.createSumScreenDescription();
		ssd.setType(sumScreenType);
		return ssd;
	}

	@Override
	public final Map<String, Object> getDataContext() {
		return this.dataContext;
	}

	/**
	 * Records the description and listener before init so that _restore can repeat the same init
	 * later.
	 */
	private void initScreen(CommonScreen cs, ScreenDescription sd, ScreenInit si, ScreenListener listener) throws InitException {
		currentDescription = sd;
		currentListener = listener;
		cs.init(sd, si);
		cs.setListener(listener);
	}
	
	private void showNumberPanel() throws InitException {
		SoundPlayer.getInstance().play("input_mobile.mp3");
		log.debug("toShowNumberPanel");
		CommonScreen cs = CommonScreenStore.getScreen(this.numberScreenName);
        currentScreen = cs;
        // If there is no extra-button map, the button is cleared. Otherwise the button keyed by
        // the current service code is used, which is null when the map has no entry for it.
        Map<Integer, ExtraButton> extraButtons = MobileCapacities.getInstance().getExtraButtons();
        if (extraButtons == null) {
            mainDescription.setExtraButton(null);
        } else {
            mainDescription.setExtraButton(extraButtons.get(service.getCode()));
        }
		// The same mainDescription and screenHandler are reused each time, so Prev on a confirm
		// screen shows the original input description again.
		initScreen(cs, ScreenHelper.processBack(
				mainDescription, true, parentModule != null), InputScreenHelper.createScreenInit(environment, dataContext),
				screenHandler);
		context.showScreen(new KeyboardFocusContentScreen(cs));
	}
	

	/**
	 * Number after city rules, or as typed when bdpnServer is set. This is the value that
	 * verifyNumber, verifyData and reportNumberFault receive.
	 */
	String phoneNumber;

	/**
	 * Display form taken from the field's value title and inserted into the dialog messages.
	 */
	private String displayNumber;

	/**
	 * Показывает запрос на подтверждение смены оператора, когда введенный
	 * номер принадлежит оператору, отличному от выбранного пользователем.
	 * Если вопрос отключен настройкой, оператор меняется сразу.
	 * После ответа пользователя переходит к подтверждению.
	 */
	private void askAboutOperatorChange(int serviceId) {
		log.debug("toAskAboutChange");
		// Walks the menu to find the item for the detected service. If the change is accepted,
		// that item's service and commission replace the current ones.
		MobileSearchVisitor visitor = new MobileSearchVisitor(serviceId);
		MenuUtils.processMenu(visitor);
		selectedMenuItem = visitor.getMenuItem();
		log.info("Пункт для замены: "+selectedMenuItem);
		// The setting defaults to true. When it is false, the operator is switched without asking,
		// using the same steps OperatorChangeListener takes on Ok.
		if (AppDefaults.getInstance().getBooleanProperty("provider.mobile.operator.ask-change", true)) {
			log.info("Задаем вопрос о смене оператора");
			DialogScreen dialog = ComponentFactory.getInstance().createDialog(
					DialogType.Question, MessageFormat.format(LocalizedMessages.get("Provider.mobile.operator.change", this.locale),
							originalMenuItem.getService().getName(), displayNumber, selectedMenuItem.getService().getName()), 
					20, DC.cases(14, this.locale), UserCase.Ok);
			dialog.addListener(new OperatorChangeListener(this));
			context.showDialog(dialog);
		} else {
			log.info("Меняем оператора не задавая вопрос");
			service = selectedMenuItem.getService();
			commission = selectedMenuItem.getCommission();
			Date date = new Date();
			// Cash units allowed for notes and coins are recomputed for the new menu item at the
			// current date.
			environment.setAllowedNotes(PaymentOperations.getAllowedCashUnits(
					selectedMenuItem, 3, date));
			environment.setAllowedCoins(PaymentOperations.getAllowedCashUnits(
					selectedMenuItem, 4, date));
			showConfirm();
		}
	}

	/**
	 * Chooses the next step in order: an SMS consent screen, then a plain confirm screen. With no
	 * confirm screen, it goes to terminal-side verification or, when bdpnServer is set, straight
	 * to payment. Next on either confirm screen leads to verifyNumber through
	 * ConfirmScreenListener.
	 */
	void showConfirm() {
		log.debug("toConfirm, is-show: "+service.isShowConfirm());
		CommonScreen cs = CommonScreenStore.getScreen(confirmScreenName);
		// The consent screen needs the confirm screen to exist, a service used in ad sending, and
		// implicit confirmation not being suppressed.
		if (cs != null && service.isUseInAdSending() && !AppDefaults.getInstance().isSuppressImplictConfirm()) {
			log.debug("Show confirm SMS screen");
			ConfirmScreenDescription sd = new ConfirmScreenDescription();
			currentScreen = cs;
			sd.setId("confirm"); 
			sd.setTitle(LocalizedMessages.get("Provider.mobile.confirmsms.title", locale));
			sd.setDecor("single");
			CheckBoxField sf = new CheckBoxField();
			sf.setId("sms-agree");
			sf.setTitle(LocalizedMessages.get("Provider.mobile.confirmsms.field.title", this.locale));
			sf.setValue("1");
			sf.setText(LocalizedMessages.get("Provider.mobile.confirmsms.field.value-title", this.locale));
			List<IdentityField> fields = new ArrayList<IdentityField>();
			fields.add(sf);
			sd.setSequence(new FieldSequence(fields));			
			// Stored before the screen opens, so dataContext already holds the consent value. On
			// Next, the screen's data is merged over it.
			dataContext.put(sf.getId(), new InputElement(sf.getId(), sf.getTitle(), "1"));
			try {
				initScreen(cs, ScreenHelper.processBack(
						sd, false, this.parentModule != null), InputScreenHelper.createScreenInit(environment, dataContext, service, commission),
						new ConfirmScreenListener());
				context.showScreen(new KeyboardFocusContentScreen(cs));
			} catch (InitException ex) {
				log.error(ex, ex);
			}
		} else if (cs != null && service.isShowConfirm()) {
			// Reached only when the consent screen was not chosen. The decor comes from a setting
			// that may be null.
			SoundPlayer.getInstance().play("confirm_mobile.mp3");
			log.debug("Show confirm screen");
			currentScreen = cs;
			ConfirmScreenDescription sd = new ConfirmScreenDescription();
			sd.setId("confirm");
			sd.setTitle(LocalizedMessages.get("Provider.mobile.confirm.title", this.locale));
			sd.setDecor(AppDefaults.getInstance().getStringValue("Provider.mobile.screen.confirm.decor", null));

			try {
				initScreen(cs, ScreenHelper.processBack(
						sd, false, this.parentModule != null), InputScreenHelper.createScreenInit(environment, dataContext, service, commission),
						new ConfirmScreenListener());
				context.showScreen(new KeyboardFocusContentScreen(cs));
			} catch (InitException ex) {
				log.error(ex, ex);
			}
		} else if (!bdpnServer) {
			// With no confirm screen, the terminal verifies the number unless bdpnServer is set.
			verifyNumber();
		} else {
			startPayment();
		}
	}
	
	private void verifyNumber() {
		log.debug("toVerify "+service);
		// Uses the selected menu item's verify and min/max commission flags; the outcome arrives
		// on VerifyCallback.
		provider.verifyNumberWithCommission(service, commission, selectedMenuItem.isVerify(), phoneNumber, verifyCallback, locale,
		        selectedMenuItem.isIgnoreMinMaxCommission());
	}

	private void startPayment() {
		// Payment uses the selected menu item and the sum held by the session's pack. _restore
		// later switches the menu item back to the original.
		Pack pack = Session.getInstance().getPack();
		environment.setMenuItem(selectedMenuItem);
		_startPayment(environment, createSSD(environment), dataContext,
                pack.getOperationSum(), service, commission);
	}
	


	/**
	 * Показывает диалог с вопросом о возможности провести операцию
	 * по неизвестному номеру телефона. Варианты ответа и ответ по умолчанию
	 * зависят от настроек.
	 */

	private void askAboutPayment() {
		log.debug("toAskAboutPayment");
		log.info("Спрашиваю пользователя о возможности оплаты");
		DialogScreen dialog;
		// Used only by the non-cancel variant, where it picks Ok or Timeout as the dialog's
		// default case.
		final boolean defaultOk = AppDefaults.getInstance().getBooleanProperty("Provider.mobile.phone.unknown.default-ok", true);
		// A capacity setting of "cancel" makes Cancel the default case, which
		// PaymentQuestionListener maps to the cancel listener rather than to cancelling the
		// module.
		if ("cancel".equals(AppDefaults.getInstance().getStringValue("Provider.mobile.screen.capacity"))) {
			dialog = ComponentFactory.getInstance().createDialog(
					DialogType.Question, MessageFormat.format(LocalizedMessages.get("Provider.mobile.phone.unknown", this.locale), displayNumber),
					30, DC.cases(23, this.locale), UserCase.Cancel);
		} else {
			dialog = ComponentFactory.getInstance().createDialog(
					DialogType.Question, MessageFormat.format(LocalizedMessages.get("Provider.mobile.phone.unknown", this.locale), displayNumber),
					30, DC.cases(6, this.locale), defaultOk ? UserCase.Ok : UserCase.Timeout);
		}
		dialog.addListener(new PaymentQuestionListener(this));
		context.showDialog(dialog);
	}
	

	/**
	 * Показывает диалог с сообщением о неправильном номере телефона
	 */

	private void showInvalidNumber() {
		DialogScreen dialog = ComponentFactory.getInstance().createDialog(
				DialogType.Error,
				MessageFormat.format(
						LocalizedMessages.get("Provider.mobile.phone.invalid", this.locale), displayNumber), 
						10, DC.cases(8, this.locale), UserCase.Ok);
		context.showDialog(dialog);
	}
	
	/**
	 * Показывает диалог об ошибке онлайн проверки
	 */
	private void showVerifyFailure() {
		DialogScreen dialog = ComponentFactory.getInstance().createDialog(
				DialogType.Error,
				LocalizedMessages.get("Provider.mobile.phone.verify.failure", this.locale), 
				10, DC.cases(8, this.locale), UserCase.Ok);
		context.showDialog(dialog);
		// The cancel listener runs right after the error dialog is shown, not when the dialog is
		// closed.
		PaymentHelper.runIfPresent(cancelListener);
	}
	
	/**
	 * Asks whether to go on when online verification failed; UnknownVerifyListener continues to
	 * confirmation on Ok.
	 */
	private void askUnknownVerifyFailure() {
		DialogScreen dialog = ComponentFactory.getInstance().createDialog(
				DialogType.Question,
				MessageFormat.format(LocalizedMessages.get("Provider.mobile.phone.unknown.verify.failure", this.locale), displayNumber), 
				10, DC.cases(6, this.locale), UserCase.Ok);
		dialog.addListener(new UnknownVerifyListener(this));
		context.showDialog(dialog);

	}
	

	
	/**
	 * Receives the verifyData result for numbers that no capacity table resolved.
	 */
	final class NumberCheckListener implements ru.torteza.provider.VerifyCallback {
		private MobileProvider owner = MobileProvider.this;
		@Override
		public final void onError(Exception ex) {
			// An error ends with the dialog asking whether to continue anyway.
			owner.log.error("Ошибка при проверке данных", ex);
			if ("allow".equals(null)) {
				owner.log.info("Переходу на конфирм");
				owner.showConfirm();
			} else if ("disallow".equals(null)) {
				owner.log.info("Показываю диалог ошибки");
				owner.showVerifyFailure();
			} else {
				owner.log.info("Показываю диалог выбора действия");
				owner.askUnknownVerifyFailure();
			}
		}
		@Override
		public final void onResult(VerifyResult verifyResult) {
			owner.log.info("Результат проверки номера: "+verifyResult);
			// Ok moves on to confirmation. NotFound runs the cancel listener and reports the
			// number as invalid. Other results run the cancel listener and show the
			// continue-anyway dialog.
			if (verifyResult.getResultType() == VerifyResultType.Ok) {
				owner.showConfirm();
			} else if (verifyResult.getResultType() == VerifyResultType.NotFound) {
				PaymentHelper.runIfPresent(owner.cancelListener);
				owner.showInvalidNumber();
			} else if ("allow".equals(null)) {
				owner.log.info("Перехожу на конфирм");
				owner.showConfirm();
			} else if ("disallow".equals(null)) {
				owner.log.info("Показываю диалог ошибки");
				owner.showVerifyFailure();
			} else {
				owner.log.info("Показываю диалог выбора действия");
				PaymentHelper.runIfPresent(owner.cancelListener);
				owner.askUnknownVerifyFailure();
			}
		}
	}

	/**
	 * Receives the pre-payment verification started by verifyNumber. Result and skip both lead to
	 * startPayment, cancel runs the cancel listener, and retry restores the module.
	 */
	final class VerifyCallback implements CommissionVerifyListener {

		private MobileProvider owner = MobileProvider.this;
		
		@Override
		public final void onResult(VerifyResult result)
		{
			owner.log.info("Результат проверки номера: " + result);
			if (result.getDataItems() != null && result.getDataItems().length > 0) {
				for (VerifyDataItem vdi : result.getDataItems()) {
					// Only In and InOut items are stored. A null flags value is stored as 0, and
					// an item whose key already exists replaces the earlier entry.
					if (ArgumentType.In.equals(vdi.getType()) || ArgumentType.InOut.equals(vdi.getType())) {
						owner.dataContext.put(vdi.getKey(), new InputElement(vdi.getKey(), vdi.getKeyTitle(), vdi.getValue(),
                                vdi.getValueTitle(), vdi.getFlags() != null ? vdi.getFlags().intValue() : 0));
					}
				}
			}
			owner.startPayment();
		}
	    
		@Override
		public final void onSkip() {
			owner.log.debug("Онлайн проверка не требуется, перехожу к оплате");
			owner.startPayment();
		}		
		
	    @Override
	    public final void onCancel()
	    {
			owner.log.info("Erron on verify");
			PaymentHelper.runIfPresent(owner.cancelListener);
	    }

	    @Override
	    public final void onRetry()
	    {
			owner.log.info("Erron on verify. Restore module");
			owner.restore();
	    }

	}

	/**
	 * Handles the number screen. Every action first stores the screen's cancel listener, which
	 * later steps run through PaymentHelper.runIfPresent.
	 */
	final class InputScreenListener extends ScreenActionHandler {
		private MobileProvider owner = MobileProvider.this;
		
		public InputScreenListener(AppContext context) {
			super(context);
		}

		@Override
		public final void handleAction(String action, Map<String, Object> data, Runnable cancelListener) {
			owner.cancelListener = cancelListener;
			if (ActionType.isPrev(action)) {
				owner.back();
			} else if (ActionType.isExit(action)) {
				owner.cancel(null);
			} else if (ActionType.isNext(action)) {
				// Each Next starts from the original menu item, undoing any operator switch from a
				// previous attempt.
				owner.service = owner.originalMenuItem.getService();
				owner.commission = owner.originalMenuItem.getCommission();
				Date date = new Date();
				owner.environment.setAllowedNotes(PaymentOperations.getAllowedCashUnits(
						owner.originalMenuItem, 3, date));
				owner.environment.setAllowedCoins(PaymentOperations.getAllowedCashUnits(
						owner.originalMenuItem, 4, date));
				// Replaces the module's map with the screen's map, so later puts go into that map.
				owner.dataContext = data;
				InputElement ie = (InputElement)data.get("id1");
				owner.log.info(ie);
				owner.selectedMenuItem = owner.originalMenuItem;
				owner.displayNumber = ie.getValueTitle();
				// если включена проверка на сервере, то номер на терминале не проверяем и не преобразуем
				if (!owner.bdpnServer) {
					// City rules may rewrite the number. When they do, the field value is updated,
					// and displayNumber is read again afterwards.
					owner.phoneNumber = LocalCapacityUtils.applyRules(ie.getValue(), owner.cityRanges);
					if (!ie.getValue().equals(owner.phoneNumber)) {
					    owner.log.info("Произведена замена номера на: "+ owner.phoneNumber);
					    ie.setValue(owner.phoneNumber);
					}
					owner.displayNumber = ie.getValueTitle();
	
	
					// Проверяем по емкостям
					Integer serviceId = MobileCapacities.getInstance().findProvider(
							owner.phoneNumber);
					owner.log.info("Номер сервиса по емкостям: "+serviceId);
					if (serviceId == null) {
						// Сервис не определен по федеральным емкостям. 
						owner.log.info("Сервис не определен по федеральным емкостям, смотрим городские номера");
						serviceId = owner.cityResolver.findProvider(owner.phoneNumber);
						if (serviceId == null) {
							owner.log.info("Сервис не определен по городским номерам");
							if (owner.onlineVerify) {
								owner.log.info("Выполняю онлайн проверку");
								ProviderVerifier verifier = owner.provider;
								Service _service = owner.originalMenuItem.getService();
								String _number = owner.phoneNumber;
								NumberCheckListener _callback = owner.new NumberCheckListener();
								Locale _locale = owner.locale;
								boolean ignoreMinMax = owner.originalMenuItem.isIgnoreMinMaxCommission();
								// Only the number, under field id id1, is sent; the result goes to
								// NumberCheckListener, not VerifyCallback.
								HashMap data1 = new HashMap<>();
								data1.put("id1", new InputElement("id1","id1", _number));
								verifier.verifyData( _service, data1, _callback, _locale, ignoreMinMax);
							} else {
								// нет сервиса в емкостях и нет онлайн проверки -- спрашиваем пользователя
								owner.askAboutPayment();
							}
							
							// The dialog or the online check continues the flow from its callback.
							// serviceId is still null here, and the intValue call below needs a
							// non-null id.
							return;
						}
					}
					// Example: if the original service code is 100 and the lookup returns 100, the
					// flow confirms directly. A 105 listed among the child services keeps the menu
					// item but swaps the service id. Any other id leads to the operator change
					// question.
					if (serviceId.intValue() == owner.originalMenuItem.getService().getCode()) {
						// сервис указан и он совпадает с выбранным
						owner.log.info("Введенный номер соответствует выбранному сервису");
						owner.showConfirm();
					} else if (owner.originalMenuItem.getService().getChildServices() != null 
							&&
							owner.originalMenuItem.getService().getChildServices().contains(serviceId)) {
						// если сервис из дочерних для текущего, то просто переключаем сервис
						owner.log.info("Введенный номер принадлежит дочернему сервису выбранного пункта меню. Подменяю сервис");
						// A new Service built from the original receives the child's id, so setId
						// does not change the menu item's own service object.
						owner.service = new Service(owner.originalMenuItem.getService());
						owner.service.setId(serviceId);
						owner.showConfirm();
					} else {
						// номер другого оператора, запрашиваем о замене
						owner.log.info("Введенный номер пренадлежит другому оператору. Перехожу на форму подтверждения правильности сервиса");
						owner.askAboutOperatorChange(serviceId);
					}
	
				} else { // проверка на сервере
					owner.log.info("Проверка номера на терминале отключена");
					// Without terminal checks, the raw value is used and displayNumber keeps the
					// value title read before this branch.
					owner.phoneNumber = ie.getValue();
					owner.showConfirm();
				}
			}
		}
        @Override
        public final void onRedirect(int serviceId) {
            owner._redirect(serviceId);
        }
        @Override
        public final void onRedirect(ServiceType serviceType) {
            owner._redirect(serviceType);
        }
        @Override
        public final void onRedirect(MenuItem menuItem) {
            owner._redirect(menuItem);
        }
	}

	/**
	 * Handles both the SMS consent screen and the plain confirm screen.
	 */
	final class ConfirmScreenListener extends ScreenAdapter {
		private MobileProvider owner = MobileProvider.this;
		@Override
		public final void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
			owner.log.info("Confirm action: "+action);
			owner.cancelListener = cancelListener;
			if (ActionType.isNext(action)) {
				// Merges the confirm screen's fields, such as sms-agree, into the shared data
				// before verifying.
				owner.dataContext.putAll(data);
				owner.verifyNumber();
			} else if (ActionType.isExit(action)) {
				owner.cancel(null);
			} else if (ActionType.isPrev(action)) {
				try {
					// Prev rebuilds the number screen from mainDescription; an init failure is
					// only logged.
					owner.showNumberPanel();
				} catch (InitException ex) {
					owner.log.error(ex, ex);
				}
			}
		}
	}
}
