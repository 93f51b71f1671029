/*
 * Runs a promotional drink sale on a coffee terminal. _start keeps the environment's active promos
 * whose prize type is 1. If none remain it stops with an error dialog; otherwise it submits a
 * status task whose callback opens the promo info screen. From there, Next opens a service
 * selector built from configured or promo-listed service ids, and picking a service hands control
 * to PaymentOperations.runModuleByMenuItem with the selected drink attached as bonus data. The
 * inner listeners share cancelListener, currentScreen and selectedDrink, and every error dialog
 * cancels the module when it is closed.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.model.Drink;
import coffee.machine.model.Ingredient;

import i18n.LocalizedMessages;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.PaymentOperations;
import ru.torteza.application.CommonContentScreen;
import ru.torteza.sound.SoundPlayer;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByServiceIdSetVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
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
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.completion.EnvironmentModule;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.payback.ReinitableModule;
import ru.torteza.module.payment.PaymentScreenHandler;
import ru.torteza.module.payout.PayoutStarter;
import ru.torteza.module.present.Presentable;
import ru.torteza.module.processing.SmsAgreeModule;
import ru.torteza.module.receipt.ModuleEnvironmentHandler;
import ru.torteza.reference.adv.Promo;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.system.util.ErrorMessages;

public final class CoffeeSaleModule extends AbstractInputModule {

    /**
     * Key under which each selector item's custom data holds its MenuItem; ServiceSelectListener
     * reads the chosen item back from the action data under the same key.
     */
    private final static String menuItemKey = "menu-item";
    private Environment environment;
    /**
     * Only its presence is used here: showSugarScreen passes parentModule != null to
     * ScreenHelper.processBack.
     */
    private Restorable parentModule;

    // описание напитков
    private Map<String, Drink> drinksByName;

    // последний экран, в который уходим на возврат
    private CommonScreen currentScreen;

    private Locale locale;
    /**
     * Written by DrinkSelectListener and later sent to the payment flow under
     * "#coffee.bonus.drink"; stays null if service selection is reached without a drink selection.
     */
    private Drink selectedDrink;
    /**
     * Receives the outcome of the status task started in _start: success opens the promo screen,
     * failure goes to the module's error dialog.
     */
    private final CoffeeTaskListener screenCallback = new PromoScreenCallback();
    /**
     * Built per module from the app context; its cheque context is what executes the
     * CoffeeStatusTask in _start.
     */
    private final CoffeeWaitContext requestHandler;

    public CoffeeSaleModule(AppContext appContext) {
        super(appContext);
        requestHandler = new CoffeeWaitContext(appContext);
    }

    /**
     * Captures locale, environment and parent for later screens, then either fails fast or
     * requests status; the promo screen never appears directly from here, only through
     * screenCallback.onDone.
     */
    @Override
    protected final void _start(Environment environment, Restorable parentModule)
            throws DescriptionException, ModuleInitException {
        log.info("Start coffee sale");

        locale = environment.getLocale();
        // Must be assigned before getPromos runs, because getPromos reads environment.getPromos().
        this.environment = environment;
        this.parentModule = parentModule;
        drinksByName = null;

        // загрузим действующие промо
        final List<Promo> availablePromos = getPromos();
        // Example: every promo has expired or has a prize type other than 1, so the list is empty;
        // the error dialog is shown and returning skips the status request.
        if (availablePromos.isEmpty()) {
            this.onFailed(LocalizedMessages.get("Module.input.coffee.error.no-promos", locale));
            return;
        }

        // The task reports back to screenCallback and receives the localized wait text and the
        // current locale.
        requestHandler.getChequeContext().execute(new CoffeeStatusTask(
                screenCallback,
                LocalizedMessages.get("Module.input.coffee.request.wait", locale),
                Integer.valueOf(2),
                locale));
    }

    /**
     * Runs the cancel Runnable last stored by a screen listener, then re-shows the last recorded
     * screen in a fresh CommonContentScreen wrapper; if no screen has been shown yet,
     * currentScreen is null.
     */
    @Override
    protected final void _restore() {
        PaymentHelper.runIfPresent(cancelListener);

        context.showScreen(new CommonContentScreen(currentScreen));
    }

    /**
     * This module produces no sum screen description; any caller gets
     * UnsupportedOperationException.
     */
    @Override
    protected final SumScreenDescription _createSSD(Environment environment) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds an info screen of type "info-coffee-bonus" with commission buttons and empty init
     * params, and attaches PromoScreenListener. On InitException it only logs, so nothing new is
     * shown and currentScreen keeps its previous value.
     */
    private void showPromoScreen() {
        final InfoScreenDescription description = new InfoScreenDescription("info-coffee-bonus");
        description.setTitle(LocalizedMessages.get("Module.input.coffee.promo.title", locale));
        description.setDecor("simple");
        description.setInfo(LocalizedMessages.get("Module.input.coffee.promo.text", locale));

        description.setButtons(InputScreenHelper.createCommissionButtons());

        // The screen instance is looked up by the description's type string, so that type must be
        // one CommonScreenStore knows.
        final CommonScreen mainScreen = CommonScreenStore.getScreen(description.getType());

        try {
            mainScreen.init(description, InputScreenHelper.createScreenInit(environment, new HashMap<String, Object>()));
            mainScreen.setListener(new PromoScreenListener());
            context.showScreen(new CommonContentScreen(mainScreen));
            // Recorded only after a successful init and show, so _restore always returns to a
            // screen that was actually displayed.
            this.currentScreen = mainScreen;
        } catch (InitException ex) {
            log.info(ex, ex);
        }
    }

    /**
     * Despite its log text, it shows only the error dialog; closing that dialog cancels the module
     * through ErrorDialogListener.
     */
    private void showEmptyProducts() {
        log.info("Show select products screen");

        // показываем диалог с ошибкой
        this.onFailed(LocalizedMessages.get("Module.input.coffee.products.empty", locale));
    }

    /**
     * Показывает экран выбора количества сахара
     * @param drink описание напитка
     */
    private void showSugarScreen(Drink drink) {
        // A missing drink ends in the error dialog instead of a sugar screen.
        if (drink == null) {
            this.onFailed(LocalizedMessages.get("Module.input.coffee.products.notset", locale));
            return;
        }

        Keyboard keyboard = new Keyboard(KeyboardType.Digital);

        final NumericField fieldSugar = new NumericField();
        fieldSugar.setId("sugar");
        fieldSugar.setTitle(LocalizedMessages.get("Module.input.coffee.sugar.amount", locale));
        fieldSugar.setKeyboard(keyboard);
        fieldSugar.setFilter(new DigitalFilter(false));
        fieldSugar.setFormatter(new VoidFormatter());
        fieldSugar.setDataFormatter(new VoidFormatter());
        fieldSugar.setModificator(new VoidModificator());
        // Accepted sugar amounts lie in the single range 0 to 6.
        fieldSugar.setValidator(new NumericRangeValidator(Collections.singletonList(new Range(0.0F, 6.0F))));
        fieldSugar.setUnitCount(1);
        fieldSugar.setDecimalCount(1);
        // Example: a drink with isNeedSugar() true starts at "2"; otherwise the drink's own sugar
        // value is shown, e.g. 0 gives "0".
        fieldSugar.setDefaultValue(drink.isNeedSugar() ? "2" : String.valueOf(drink.getSugar()));

        final FieldSequence sequence = new FieldSequence();
        // The sequence holds only the sugar field, whose id "sugar" is the key SugarScreenListener
        // reads from the action data.
        sequence.setFields(Arrays.asList(new IdentityField[]{fieldSugar}));

        final ScreenDescription screenDescription = new ScreenDescription();
        screenDescription.setTitle(drink.getFullNameDrink());
        screenDescription.setSequence(sequence);

        // All three buttons start with a null init; the back handling is then adjusted by
        // processBack according to whether a parent module exists.
        final Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        buttons.put("Prev", new ButtonInit(null));
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Next", new ButtonInit(null));
        screenDescription.setButtons(buttons);

        // Uses the fixed screen type "coffee-info" instead of the description's type.
        final CommonScreen mainScreen = CommonScreenStore.getScreen("coffee-info");

        try {
            final Map<String, Object> params = new HashMap<String, Object>();
            // These "#" keys are passed as screen init params together with "#ingredients" below.
            params.put("#sugar", drink.isNeedSugar());
            params.put("#drink-id", String.valueOf(drink.getId()));

            final List<String> ingredientsStrings = new LinkedList<String>();
            if (drink.getIngredients() != null) {
                // Cast through a raw List because getIngredients is untyped here.
                for (Ingredient ingredient : (List<Ingredient>) (List) drink.getIngredients()) {
                    final String[] ingredientsInfo = CoffeeUtils.getIngredientParts(ingredient.getId());
                    // Ingredients whose id yields no parts are skipped. Example: parts
                    // {"Milk","ml"} with amount 50 produce "Milk: 50 ml".
                    if (ingredientsInfo != null) {
                        ingredientsStrings.add(
                                ingredientsInfo[0]
                                        + ": " + ingredient.getAmount() + " " + ingredientsInfo[1]);
                    }
                }
            }
            params.put("#ingredients", ingredientsStrings);

            final ScreenDescription description = ScreenHelper.processBack(
                    screenDescription, true, parentModule != null);
            mainScreen.init(description, InputScreenHelper.createScreenInit(environment, params));
            mainScreen.setListener(new SugarScreenListener(drink));
            context.showScreen(new CommonContentScreen(mainScreen));
            this.currentScreen = mainScreen;

            // The sound plays only after the screen is shown; an InitException skips it.
            SoundPlayer.getInstance().play("select_sugar.mp3");
        } catch (InitException ex) {
            log.info(ex, ex);
        }
    }

    /**
     * Builds a selector of payment services allowed for the promo and attaches
     * ServiceSelectListener. The set of service ids comes from the "Coffee.promo.services" default
     * when it is set, and otherwise from the union of all active promos' service lists.
     */
    private void showServiceSelector() {
        final List<Promo> promos = getPromos();
        final Set<Integer> avalServiceId = new HashSet<Integer>();
        String allowedServices = AppDefaults.getInstance().getStringValue(
                "Coffee.promo.services", null);
        if (allowedServices != null) {
            // Example: "12, 15,x" yields {12, 15}; tokens that do not parse are dropped silently,
            // and duplicates collapse in the set.
            String[] temp = allowedServices.split(",");
            for (String serv : temp) {
                try {
                    avalServiceId.add(Integer.parseInt(serv.trim()));
                } catch (Exception ex) {
                }
            }
        } else {
            // When no default is configured, ids from every active promo are merged into one set.
            for (Promo promo : promos) {
                String[] temp = promo.getServices().split(",");
                for (String serv : temp) {
                    try {
                        avalServiceId.add(Integer.parseInt(serv.trim()));
                    } catch (Exception ex) {
                    }
                }
            }
        }
        // теперь выберем сервисы по запрошенным промо
        final MenuByServiceIdSetVisitor visitor = new MenuByServiceIdSetVisitor(avalServiceId);
        // The visitor collects the menu items whose service id is in avalServiceId.
        MenuUtils.processMenu(visitor);
        // отсортируем в нужную сторону
        MenuItem[] menuItems = new MenuItem[visitor.getMenuItem().size()];
        visitor.getMenuItem().toArray(menuItems);
        // Orders by ascending sortOrder, with null items placed first.
        Arrays.sort(menuItems, new SortOrderComparator());
        final List<SelectorItem> mains = new LinkedList<SelectorItem>();
        for (MenuItem item : menuItems) {
            // Both the id and the value of the item are the service id as a string.
            final SelectorItem main = new SelectorItem(item.getService().getName(),
                    new StringBuilder().append(item.getService().getId()).toString(),
                    new StringBuilder().append(item.getService().getId()).toString(),
                    item.getService().getImage(), true);
            final Map<String, Object> customData = new HashMap<String, Object>();
            // Attaching the MenuItem is what lets ServiceSelectListener get the chosen item back
            // on Next.
            customData.put(menuItemKey, item);

            main.setCustomData(customData);
            Data data = new Data();
            main.setData(data);
            mains.add(main);
        }

        final SelectorField selector = new SelectorField();
        selector.setStore(new StaticStore(mains));
        final List<IdentityField> fields = new LinkedList<IdentityField>();
        fields.add(selector);
        final FieldSequence sequence = new FieldSequence(fields);
        final ScreenDescription description = new ScreenDescription("selector");
        description.setTitle(LocalizedMessages.get("Module.input.coffee.services.title", locale));

        description.setDecor("coffee-menu");

        description.setSequence(sequence);

        description.setButtons(InputScreenHelper.createCommissionButtons());

        final CommonScreen screen = CommonScreenStore.getScreen(description.getType());
        try {
            screen.init(description, InputScreenHelper.createScreenInit(environment, new HashMap<String, Object>()));
            screen.setListener(new ServiceSelectListener());
            context.showScreen(new CommonContentScreen(screen));
            this.currentScreen = screen;
        } catch (InitException ex) {
            log.info(ex, ex);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Error">
    private void onFailed(Object errorMessage) {
        ProblemNotifier.notifyProblemOnce(ErrorMessages.toEnglishMessage(errorMessage));
        log.info("Show  error screen");
        final DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Custom,
                ErrorMessages.toMessage(locale, errorMessage),
                10,
                DC.cases(1),
                UserCase.Ok);
        dialog.addListener(new ErrorDialogListener());
        context.showDialog(dialog);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Other">
    private List<Promo> getPromos() {
        final List<Promo> promos = new LinkedList<Promo>();
        final DateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
        if (environment.getPromos() != null) {
            final Date current = new Date();
            for (Promo promo : environment.getPromos()) {
                // Example: begin 09:00, now 10:00, end null, prize type 1 is kept. A null begin, a
                // future begin or an end before now excludes the promo, and boundary instants are
                // included.
                if (promo.getBegin() != null
                        && !promo.getBegin().after(current)
                        && (promo.getEnd() == null || !promo.getEnd().before(current))
                        && promo.getPrizeType() == 1) {
                    promos.add(promo);
                }
            }
        }
        return promos;
    }
    //</editor-fold>

    final class PromoScreenCallback implements CoffeeTaskListener {

        @Override
        public final void onDone() {
            showPromoScreen();
        }

        @Override
        public final void onFailed(Object errorMessage) {
            CoffeeSaleModule.this.onFailed(errorMessage);
        }
    }

    /**
     * Stores the screen's cancel Runnable for _restore; Prev and Exit both cancel the module, Next
     * opens the service selector, and other actions are ignored.
     */
    final class PromoScreenListener extends ScreenAdapter {

        @Override
        public final void onAction(String action, Map<String, Object> data, Runnable cancel) {
            cancelListener = cancel;

            if (ActionType.isPrev(action) || ActionType.isExit(action)) {
                CoffeeSaleModule.this.cancel(null);
            } else if (ActionType.isNext(action)) {
                showServiceSelector();
            }
        }

        /**
         * Changes only the environment's locale; the module's locale field keeps the value read in
         * _start.
         */
        @Override
        public final void onLocale(Locale locale) {
            if (environment != null) {
                environment.setLocale(locale);
            }
        }
    }

    /**
     * Хендлер выбора напитка на дисплее.
     */
    final class DrinkSelectListener extends ScreenAdapter {

        @Override
        public final void onAction(String action, Map<String, Object> data, final Runnable cancel) {
            cancelListener = cancel;
            log.info("Selector action: action = " + action);
            log.info("Data: " + data);
            
            if (ActionType.isPrev(action)) {
                showPromoScreen();
            } else if (ActionType.isExit(action)) {
                CoffeeSaleModule.this.cancel(null);
            } else if (ActionType.isNext(action)) {
                final Drink drink = (Drink) data.get("#coffee.bonus.drink");
                selectedDrink = drink;

                // если напиток недоступен - пишем сообщение об этом
                if (drink.isAvailable()) {
                    showSugarScreen(drink);
                } else {
                    log.info("Show warning screen.");
                    log.info(drink.getNameDrink() + " is not available for prepare");
                    final DialogScreen noticeScreen = ComponentFactory.getInstance().createDialog(
                            DialogType.Custom,
                            LocalizedMessages.get("Module.input.coffee.drink.available.false", locale),
                            3,
                            DC.cases(8, locale),
                            UserCase.Ok);
                    noticeScreen.addListener(new DialogListener() {

                        @Override
                        public final void dialogClosed(UserCase userCase) {
                            PaymentHelper.runIfPresent(cancel);
                        }
                    });
                    context.showDialog(noticeScreen);
                }
            }

            // Runs after every action, including Prev and Exit, since cancelListener was just set
            // to this action's cancel.
            PaymentHelper.runIfPresent(cancelListener);
        }

        @Override
        public final void onLocale(Locale locale) {
            if (environment != null) {
                environment.setLocale(locale);
            }
        }
    }

    /**
     * Holds the drink being configured; Next writes the entered sugar into it and moves to the
     * service selector, while Prev ends in the error dialog through showEmptyProducts.
     */
    final class SugarScreenListener extends ScreenAdapter {

        private Drink drink;

        private SugarScreenListener(Drink drink) {
            this.drink = drink;
        }

        @Override
        public final void onAction(String action, Map<String, Object> data, Runnable cancel) {
            cancelListener = cancel;

            log.info("Selector action: action = " + action + ", data = " + data);
            log.info("Data: " + data);

            if (ActionType.isPrev(action)) {
                showEmptyProducts();
                return;
            } else if (ActionType.isExit(action)) {
                CoffeeSaleModule.this.cancel(null);
                return;
            } else if (ActionType.isNext(action) && drink != null) {
                final InputElement sugarInput = (InputElement) data.get("sugar");
                // The field text is parsed as an int and stored on the drink object itself, so the
                // value travels with selectedDrink when it is the same object.
                final int sugarValue = Integer.parseInt(sugarInput.getValue());
                drink.setSugar(sugarValue);
                showServiceSelector();
            }
        }

        @Override
        public final void onLocale(Locale locale) {
            if (environment != null) {
                environment.setLocale(locale);
            }
        }
    }

    /**
     * Хендлер выбора услуги на дисплее.
     */
    final class ServiceSelectListener extends ScreenAdapter {

        @Override
        public final void onAction(String action, Map<String, Object> data, Runnable cancel) {
            cancelListener = cancel;
            log.info("Selector action: action = " + action);
            log.info("Data: " + data);

            if (ActionType.isPrev(action)) {
                showPromoScreen();
            } else if (ActionType.isExit(action)) {
                CoffeeSaleModule.this.cancel(null);
            } else if (ActionType.isNext(action)) {
                // тут проваливаемся в платежный модуль
                final MenuItem item = (MenuItem) data.get(menuItemKey);
                // выставим бонус
                Map<String, Object> itemBonusInfo = new HashMap<String, Object>();
                // The payment flow receives the drink under the same key the drink selector uses.
                itemBonusInfo.put("#coffee.bonus.drink", selectedDrink);
                final PaymentScreenHandler paymentModule = environment.getPaymentModule();
                final PayoutStarter payoutModule = environment.getPayoutModule();
                final SmsAgreeModule processingModule = environment.getProcessingModule();
                final ModuleEnvironmentHandler printModule = environment.getPrintModule();
                final EndingModule endingModule = environment.getEndingModule();
                final ReinitableModule reinitModule = environment.getReinitModule();
                final Presentable presentModule = environment.getPresentModule();
                final EnvironmentModule completiveModule = environment.getCompletiveModule();
                // Passes this module itself together with the locale, the printer error flag and
                // the bonus map; the last argument is null.
                PaymentOperations.runModuleByMenuItem(item, (AppContext) context, environment.getLocale(),
                        CoffeeSaleModule.this, paymentModule,
                        payoutModule, processingModule, printModule, endingModule, reinitModule,
                        presentModule, completiveModule, environment.isPrinterError(),
                        itemBonusInfo, null);
                PaymentHelper.runIfPresent(cancelListener);
            }
        }
    }

    /**
     * для сортировки по возврастанию
     */
    final class SortOrderComparator implements Comparator {

        private static final int compareSortOrder(MenuItem mi1, MenuItem mi2) {
            if (mi1 == null && mi2 == null) {
                return 0;
            }
            if (mi1 != null && mi2 == null) {
                return 1;
            }
            if (mi1 == null && mi2 != null) {
                return -1;
            }

            if (mi1.getSortOrder() == mi2.getSortOrder()) {
                return 0;
            }

            if (mi1.getSortOrder() < mi2.getSortOrder()) {
                return -1;
            }

            return 1;
        }

        @Override
        public final int compare(Object obj1, Object obj2) {
            final MenuItem mi1 = (MenuItem) obj1;
            final MenuItem mi2 = (MenuItem) obj2;
            return compareSortOrder(mi1, mi2);
        }
    }

    /**
     * Any way the error dialog is closed cancels the whole module.
     */
    final class ErrorDialogListener implements DialogListener {

        public ErrorDialogListener() {
        }

        @Override
        public final void dialogClosed(UserCase userCase) {
            CoffeeSaleModule.this.cancel(null);
        }
    }
}
