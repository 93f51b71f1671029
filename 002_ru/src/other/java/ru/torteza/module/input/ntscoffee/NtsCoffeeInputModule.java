/*
 * Runs a coffee sale on a machine reached through CoffeeMachine.getDefaultInstance(): it checks
 * machine status, loads drinks and toppings, lets the user pick a drink, sugar amount and topping,
 * asks about a cup, then hands a priced order to the payment flow. Machine calls are wrapped in
 * Task objects run by the coffee context's task executor; the value each execute returns, a result
 * or the caught exception, is what its onResult inspects. Each onResult starts the next step:
 * status, drinks, selector screen, toppings, sugar screen, cup question, payment. The drinks,
 * toppings, menuItems, currentMenuItem and currentScreen fields are filled along the way and read
 * by later steps, so the steps must run in that order.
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
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapter;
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
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.reference.menu.MenuItem;

/**
 * The module state set in _start and by the task callbacks is reused by every later screen, and
 * locale is read by every localized message.
 */
public class NtsCoffeeInputModule extends BaseInputModule {

    /** Стратегия обработки событий от статусной страницы. */
    private StatusActionListener statusActionListener;
    /** Экземпляр класса параметров для работы компонентов оплаты. */
    private Environment environment;
    /** Экземпляр класса, из которого вызывается модуль оплаты. */
    private Restorable parent;
    /** Коллекция доступных продуктов в автомате. */
    private Map<String, Drink> drinks;
    /** Коллекция возможных топингов в автомате. */
    private Map<Integer, Topping> toppings;
    /** Текущий экран. */
    private CommonScreen currentScreen;
    /** Контекст работы с кофемашиной. */
    private CoffeeContextStub coffeeContext;

    /**
     * Locale copied from the environment in _start; all screen titles, dialogs and task wait
     * messages use it.
     */
    private Locale locale;
    /** Имя модуля оплаты. */
    private String paymentModuleName;
    /**
     * Коллекция разрешенных сервисов.
     */
    private List<MenuItem> menuItems;
    /**
     * Текущий пункт меню.
     */
    private MenuItem currentMenuItem;
        /**
     * Идентификатор числа-topping.
     */
    private static final String TOPPING_NO = "toppingNo";

    /**
     * Конструктор класса.
     *
     * @param context Параметр конфигурации.
     */
    public NtsCoffeeInputModule(ApplicationContext context) {
        // The status listener and coffee context are created here so that _start can queue the
        // first status task at once.
        super(context);
        // LocalStatusListener starts the drink fetch on onSuccess and shows an error on onError.
        statusActionListener = new LocalStatusListener();
        // CoffeeContextStub provides the task executor used for every machine request in this
        // module.
        coffeeContext = new CoffeeContextStub(context);
    }

    /**
     * Специализация запуска модуля.
     *
     * @param environment Параметры работы модуля.
     */
    @Override
    protected void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
        log.info("Start coffee sale");
        // Locale must be set before any LocalizedMessages lookup below, including the status
        // task's wait message.
        locale = environment.getLocale();

        // Installs the coffee-specific processing module on the environment, which _startPayment
        // later receives.
        environment.setProcessingModule(new NtsCoffeeProcessingModule((ApplicationContext)this.context));
        this.environment = environment;
        this.parent = parent;
        // Begins the flow: the status task is given statusActionListener, whose onSuccess queues
        // GetDrinksTask, so drinks are requested only after this status step.
        coffeeContext.getTaskExecutor().execute(new StatusTask(statusActionListener, LocalizedMessages.get("Module.input.coffee.request.wait", locale), 2, locale));
        String paymentModuleName = null;
        MenuItem menuItem = environment.getMenuItem();
        // The payment module name is read only when every link from menu item to payment string is
        // non-null and the string is non-empty; otherwise only a log line is written.
        if (menuItem != null && menuItem.getService() != null && menuItem.getService().getModules() != null
                && menuItem.getService().getModules().getPayment() != null && !menuItem.getService().getModules().getPayment().isEmpty()) {
            paymentModuleName = menuItem.getService().getModules().getPayment();
            log.info("Payment module retrieved: " + paymentModuleName);
        } else {
            log.info("No payment module specified.");
        }
        log.info("Redirect data: " + environment.getInitData());
    }

    /**
     * Специализация перехода к исходному экрану модуля.
     */
    @Override
    protected void _restore() {
        // Restoring first invokes the stored cancel callback, then shows again the last screen
        // recorded in currentScreen (the selector or the sugar screen).
        ModuleHelper.invoke(cancelListener);
        context.showScreen(new ContentScreenAdapter(currentScreen));
    }

    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        SumScreenDescription ssd = new SumScreenDescription();
        // The "sum-coffee" type selects the sum screen layout used for coffee payments;
        // toPreparePayments obtains this description through createSSD.
        ssd.setType("sum-coffee");
        return ssd;
    }


    /**
     * функция распечатывает меню на экран
     */
    private void toShowShelfProducts() {
        log.info("Show select products screen");
        // An empty or missing drinks map shows the "products empty" error, whose dialog leads to
        // cancel.
        if (drinks != null && !drinks.isEmpty()) {
            List<SelectorItem> items = new LinkedList<SelectorItem>();
            for (Drink d : drinks.values()) {
                // Each selector item shows the drink name and uses its numeric id as a string
                // value; the Drink itself goes in custom data under "#coffee.drink", which
                // LocalSelectProductListener reads back on Next.
                SelectorItem si = new SelectorItem(d.getNameDrink(), Integer.toString(d.getId()));
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("#coffee.drink", d);
                si.setCustomData(data);
                si.setData(new Data());
                // The item sum is the drink cost cast to float, e.g. cost 45.0 gives
                // TransactionSum(45.0f).
                si.getData().setSum(new TransactionSum((float) d.getCost()));
                items.add(si);
            }
            SelectorField sf = new SelectorField();
            sf.setStore(new StaticStore(items));
            List<IdentityField> fields = new LinkedList<IdentityField>();
            fields.add(sf);
            ScreenDescription sd = new ScreenDescription("selector-coffee");
            sd.setTitle(LocalizedMessages.get("Module.input.coffee.products.title",locale));
            // The service property "coffee_selector_type" chooses the screen decor; when it is
            // absent the decor falls back to "coffee-image".
            String coffeeSelectorType = (String) environment.getMenuItem().getService().getProperties().get("coffee_selector_type");
            log.info("Received decor from the service " + coffeeSelectorType);
            String decor = (coffeeSelectorType != null) ? coffeeSelectorType: "coffee-image";
            log.info("Set decor " + decor);
            if ("cashless-auto".equals(paymentModuleName)) {
                sd.setDecor(decor);
            } else {
                sd.setDecor(decor);
            }
            sd.setSequence(new FieldSequence(fields));
            sd.setButtons(InitModuleHelper.createKeyMap());

            // The screen instance comes from CommonScreenStore by type "selector-coffee"; if init
            // throws InitException the error is only logged and the previous screen stays shown.
            CommonScreen cs = CommonScreenStore.getScreen(sd.getType());
            try {
                cs.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
                cs.setListener(new LocalSelectProductListener());
                context.showScreen(new ContentScreenAdapter(cs));
                // currentScreen is updated only after the screen is shown, so _restore returns to
                // the most recently shown selector.
                currentScreen = cs;
                MediaPlayer.getInstance().play("select_drink.mp3");
            } catch (InitException ex) {
                log.info(ex, ex);
            }
        } else {
            showError(LocalizedMessages.get("Module.input.coffee.products.empty",locale));
        }
    }


    private void toShowProductPage(final Drink drink) {
        // currentMenuItem is reset and then set to the first menu item whose "drink-id" property
        // equals the drink id, e.g. drink id 7 matches "7"; when none match it stays null and
        // payment starts without a service.
        currentMenuItem = null;
        if (drink != null) {
            // menuItems is filled by GetDrinksTask, which must have completed before this runs.
            for (MenuItem mi : menuItems) {
                if (Integer.toString(drink.getId()).equals(mi.getService().getProperties().get("drink-id"))) {
                    currentMenuItem = mi;
                    break;
                }
            }
            // The same digital keyboard instance is shared by the sugar and topping fields.
            Keyboard kbr = new Keyboard(KeyboardType.Digital);
            NumericField nf = new NumericField();
            nf.setId("sugar");
            nf.setTitle(LocalizedMessages.get("Module.input.coffee.sugar.amount",locale));

            nf.setKeyboard(kbr);
            nf.setFilter(new DigitalFilter(false));
            nf.setFormatter(new VoidFormatter());
            nf.setDataFormatter(new VoidFormatter());
            nf.setModificator(new VoidModificator());
            // Sugar input accepts values within Range(0, 6) and is entered as a single digit.
            nf.setValidator(new NumericRangeValidator(Collections.singletonList(new Range(0, 6))));
            nf.setUnitCount(1);
            nf.setDecimalCount(1);
            // Default sugar is "2" when the drink reports isNeedSugar, otherwise the drink's own
            // sugar value, e.g. 0 gives "0".
            nf.setDefaultValue(drink.isNeedSugar() ? "2" : String.valueOf(drink.getSugar()));

            NumericField nfT = new NumericField();
            nfT.setId(NtsCoffeeInputModule.TOPPING_NO);
            nfT.setTitle("Topping");

            nfT.setKeyboard(kbr);
            nfT.setFilter(new DigitalFilter(false));
            nfT.setFormatter(new VoidFormatter());
            nfT.setDataFormatter(new VoidFormatter());
            nfT.setModificator(new VoidModificator());
            // Topping number input accepts values within Range(0, 3), matching the toppings map
            // keys 0 to 3 built by GetToppingsTask.
            nfT.setValidator(new NumericRangeValidator(Collections.singletonList(new Range(0, 3))));
            nfT.setUnitCount(1);
            nfT.setDecimalCount(1);
            // The topping field defaults to the recipe's topping number; the sugar listener reads
            // this field back only when that number is non-zero.
            nfT.setDefaultValue(String.valueOf(drink.getToppingNoByRecipe()));

            FieldSequence fs = new FieldSequence();
            fs.setFields(Arrays.asList(new IdentityField[]{nf, nfT}));

            ScreenDescription sd = new ScreenDescription();
            sd.setTitle(drink.getFullNameDrink());
            sd.setSequence(fs);
            Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
            buttons.put("Prev", new ButtonInit(null));
            buttons.put("Exit", new ButtonInit(null));
            buttons.put("Next", new ButtonInit(null));
            sd.setButtons(buttons);
            String screenType = "coffee-info";

            // A drink with a recipe topping gets the "coffee-info-topping" screen, others the
            // plain "coffee-info" screen, so the topping field is meant to appear only on the
            // first one.
            if (drink.getToppingNoByRecipe() != 0) {
                screenType = "coffee-info-topping";
            }
            CommonScreen cs = CommonScreenStore.getScreen(screenType);
            try {
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put("#sugar", drink.isNeedSugar());
                hashMap.put("#drink-id", String.valueOf(drink.getId()));
                List<String> ings = new LinkedList<String>();
                if (drink.getIngredients() != null) {
                    for (Ingredient i : drink.getIngredients()) {
                        // CoffeeHelper supplies a two-element name array for an ingredient id; ids
                        // with no entry (null) are left out of the list.
                        String[] name = CoffeeHelper.getIngredientName(i.getId());
                        if (name == null) {
                            continue;
                        }
                        // Each line reads name, amount and unit, e.g. {"Milk", "ml"} with amount
                        // 30 gives "Milk: 30 ml".
                        ings.add(name[0] + ": " + i.getAmount() + " " + name[1]);
                    }
                }
                hashMap.put("#ingredients", ings);
                hashMap.put("#toppings", toppings);
                // processBack is told whether a parent exists, and the screen init data carries
                // the sugar flag, drink id, ingredient lines and the toppings map.
                cs.init(ScreenHelper.processBack(sd, true, parent != null), InitModuleHelper.buildScreenInit(environment, hashMap));
                // The listener keeps this Drink so sugar and topping choices are written straight
                // onto it.
                cs.setListener(new LocalSelectSugarListener(drink));
                context.showScreen(new ContentScreenAdapter(cs));
                currentScreen = cs;
                MediaPlayer.getInstance().play("select_sugar.mp3");
            } catch (InitException ex) {
                log.info(ex, ex);
            }
        } else {
            showError(LocalizedMessages.get("Module.input.coffee.products.notset",locale));
        }
    }



    /**Класс обработчика слушателя событий выбора напитка.*/

    private class LocalSelectProductListener extends ScreenAdapter {
        @Override
        public final void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // The cancel callback is stored on the module so _restore and later dialogs can return
            // to the caller.
            NtsCoffeeInputModule.this.cancelListener = cancelListener;
            log.info("Selector action: action = " + action);
            log.info("Data: " + data);
            if (ActionType.isPrev(action) || ActionType.isExit(action)) {
                // Both Prev and Exit leave the module from the product selector.
                cancel(null);
            } else if (ActionType.isNext(action)) {
                Drink drink = (Drink) data.get("#coffee.drink");
                // Only an available drink moves on to the topping query; otherwise a dialog is
                // shown and closing it runs the cancel callback.
                if (drink.isAvailable()) {
                    coffeeContext.getTaskExecutor().execute(new GetToppingsTask(drink));
                } else {
                    log.info("Show warning screen.");
                    log.info("" + drink.getNameDrink() + " is not available for prepare");
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom,
                          LocalizedMessages.get("Module.input.coffee.drink.available.false",locale), 3,
                          DC.cases(8,locale), UserCase.Ok);
                    dialog.addListener(new DialogListener() {
                        @Override
                        public void dialogClosed(UserCase userCase) {
                            // This uses the cancelListener argument captured by the anonymous
                            // class, not the module field.
                            ModuleHelper.invoke(cancelListener);
                        }
                    });
                    context.showDialog(dialog);
                }
            }
        }

        @Override
        public void onLocale(Locale locale) {
            // Locale changes are passed to the environment only once _start has set it.
            if(environment !=null){
                environment.setLocale(locale);
            }
        }
    }


    private class LocalSelectSugarListener extends ScreenAdapter {
        private final Drink drink;

        private LocalSelectSugarListener(Drink drink) {
            this.drink = drink;
        }
        /**
         * Действие в ответ на событие нажатия клавиши на клавиатуре.
         * Переходит на следующий экран или выходит в главное меню.
         *
         * @param action Действие - как правило события нажатия клавиши.
         */
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            NtsCoffeeInputModule.this.cancelListener = cancelListener;
            log.info("Selector action: action = " + action + ", data = " + data);
            log.info("Data: " + data);
            // Prev rebuilds the selector from the current drinks map rather than restoring a saved
            // screen.
            if (ActionType.isPrev(action)) {
                toShowShelfProducts();
            } else if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isNext(action) && drink != null) {
                // Set Sugar
                InputElement inputElement = (InputElement) data.get("sugar");
                // The "sugar" entry holds the InputElement of the sugar field; its string value is
                // parsed as an int and stored on the drink.
                int amountSugar = Integer.parseInt(inputElement.getValue());
                drink.setSugar(amountSugar);
                // Set ToppingNo
                if (drink.getToppingNoByRecipe() != 0) {
                    // The topping value is read only for drinks with a recipe topping, because
                    // only then is the topping screen type used.
                    inputElement = (InputElement) data.get(NtsCoffeeInputModule.TOPPING_NO);
                    int toppingNo = Integer.parseInt(inputElement.getValue());
                    drink.setAddToppingNo(toppingNo);
                    // The chosen number indexes the toppings map, e.g. "2" sets addToppingNo 2 and
                    // addTopping toppings.get(2); a number not in the map gives a null topping.
                    drink.setAddTopping(toppings.get(toppingNo));
                }
                // The cup question is asked next; its onResult continues to toPreparePayments.
                coffeeContext.getTaskExecutor().execute(new NeedCupAsksAccessTask(drink));
            }
        }

        @Override
        public void onLocale(Locale locale) {
            if(environment !=null){
                environment.setLocale(locale);
            }
        }
    }


    /**
     * Подготавливает данные выбранного пользователем дринка, переводит пользователя на страницу оплаты.
     *
     * @param drink Коктейль, который изготавливать.
     */
    private void toPreparePayments(Drink drink) {
        log.info("Prepare payment");
        SumScreenDescription ssd = createSSD(environment);
        HashMap<String, Object> localData = new HashMap<String, Object>();
        // Переносим переданные данные пользователя в локальное хранилище
        log.info("Redirect data: " + environment.getInitData());
        // Any init data passed into the environment is copied into localData first, so the entries
        // put below override keys with the same name.
        if (environment.getInitData() != null) {
            ModuleHelper.fillStore(environment.getInitData(), localData);
        }
        // id1 holds the drink id when a matching menu item was found, otherwise the drink name.
        if (currentMenuItem != null) {
            localData.put("id1", new InputElement("id1", LocalizedMessages.get("Module.input.coffee.drink.name", locale), Integer.toString(drink.getId())));
        } else {
            localData.put("id1", new InputElement("id1", LocalizedMessages.get("Module.input.coffee.drink.name",locale), drink.getNameDrink()));
        }
        // A missing topping entry counts as cost 0, e.g. drink cost 50.0 with topping cost 10.0
        // gives id2 "60.0", and with no topping "50.0".
        Topping chosenTopping = toppings.get(drink.getAddToppingNo());
        double toppingCost = chosenTopping != null ? chosenTopping.getCost() : 0;
        localData.put("id2", new InputElement("id2", LocalizedMessages.get("Module.input.coffee.drink.cost",locale), Double.toString(drink.getCost() + toppingCost)));
        localData.put("sugar", new InputElement("sugar", LocalizedMessages.get("Module.input.coffee.drink.sugar",locale), Integer.toString(drink.getSugar())));
        localData.put("topping", new InputElement("topping", LocalizedMessages.get("Module.input.coffee.drink.topping",locale), "" + drink.getAddTopping()));
        localData.put("#coffee.drink", drink);
        Sum operationSum = null;
        /**
         Вытащим переданную сумму из контекста, если она там есть.
         */
        Object obj = localData.get("#newsum");
        // An incoming "#newsum" InputElement with an integer value, e.g. "75", sets the sum to
        // Sum(75); a value that fails to parse is ignored.
        if (obj instanceof InputElement) {
            InputElement ie = (InputElement) obj;
            try {
                operationSum = new Sum(Integer.parseInt(ie.getValue()));
            } catch (Exception e) {
                //nothing
            }
        }
        // Without an override the sum is drink cost plus topping cost, the same total shown in
        // id2.
        if (operationSum == null) {
            Double paySum = drink.getCost() + toppingCost;
            if (paySum != null) {
                operationSum = new Sum(paySum.doubleValue());
            }
        }
        // With a matching menu item the payment uses its service and commission; otherwise both
        // are passed as null.
        if (currentMenuItem != null) {
            log.info("Going to _startPayment with srv " + currentMenuItem.getService() + " and com " + currentMenuItem.getCommission());
            _startPayment(environment, ssd, localData, operationSum, currentMenuItem.getService(), currentMenuItem.getCommission());
        } else {
            log.info("Prepare payment");
            log.info("Going to _startPayment with no srv and com");
            _startPayment(environment, ssd, localData, operationSum, null, null);
        }
    }
    /**
     * Запрашивает у кофемашины, нужно ли спрашивать пользователя о стаканчике,
     * и при необходимости показывает диалог выбора.
     */
    private class NeedCupAsksAccessTask implements Task {
        /**Напиток*/
        private final Drink drink;
        /**
         * Конструктор операции проверки.
         *
         * @param drink Напиток.
         */
        public NeedCupAsksAccessTask(Drink drink) {
            this.drink = drink;
        }

        @Override
        public String getMessage() {
            return LocalizedMessages.get("Module.input.coffee.products.request.wait", locale);
        }

        @Override
        public Object execute() {
            Object object;
            try {
                // The machine is asked whether the cup question should be shown; any exception is
                // returned instead of a Boolean.
                final boolean needCupAsks = CoffeeMachine.getDefaultInstance().isNeedCupAsks();
                log.info("show cup asking dialog: " + needCupAsks);
                object = needCupAsks;
            } catch (final Exception ex) {
                log.error(ex, ex);
                object = ex;
            }
            return object;
        }


        @Override
        public void onResult(Object object) {
            // Only a Boolean true shows the cup dialog; false, an exception or any other value
            // takes the default branch.
            if (object instanceof Boolean && (Boolean) object) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom,
                        LocalizedMessages.get("Module.input.coffee.dialog.cup",locale), 15, DC.cases(24,locale),
                        UserCase.Ok
                );
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        log.info("Пользователь выбрал " + userCase);
                        // Ok sets needCup true and any other closing case sets it false; payment
                        // preparation follows either way.
                        if (userCase == UserCase.Ok) {
                            drink.setNeedCup(true);
                        } else {
                            drink.setNeedCup(false);
                        }
                        toPreparePayments(drink);
                    }
                });
                context.showDialog(dialog);
            } else {
                if (object instanceof Exception) {
                    log.error("Не могу обработать ответ на запроса стаканчика. Используется старая версия кофемашины", (Exception) object);
                }
                // Without the question, or when the machine call failed, a cup is always
                // requested.
                drink.setNeedCup(true);
                log.info("Need Cup s-a setat automat pe true");
                toPreparePayments(drink);
            }
        }
    }


    /**
     * Список доступных напитков.
     */
    private class GetDrinksTask implements Task {

        @Override
        public Object execute() {
            Object object;
            try {
                // The drinks map comes straight from the machine; an exception is returned for
                // onResult to show as a connection error.
                object = CoffeeMachine.getDefaultInstance().getDrinks();
            } catch (final Exception ex) {
                log.error(ex, ex);
                object = ex;
            }
            return object;
        }


        @Override
        public void onResult(Object object) {
            log.info("Recived answer: " + object);
            if (object != null) {
                if (object instanceof Exception) {
                    showError(object);
                } else if (object instanceof Map) {
                    // A null result does nothing, an exception shows an error, and only a Map
                    // result continues.
                    drinks = (Map<String, Drink>) object;

                    // Menu items carrying a "drink-id" property are collected from the menu; they
                    // are used for filtering here and for service lookup in toShowProductPage.
                    MenuByPropertyVisitor vis = new MenuByPropertyVisitor("drink-id");
                    MenuUtils.processMenu(vis);
                    menuItems = vis.getItems();
                    // Filtering runs only when at least one such menu item exists; then null
                    // drinks are removed and a drink is kept only if its id matches some item's
                    // "drink-id", e.g. drink 3 is dropped when no item has "3".
                    if(drinks!=null && !menuItems.isEmpty()) {
                        for(Iterator<Map.Entry<String, Drink>> iterator = drinks.entrySet().iterator(); iterator.hasNext(); ) {
                            Map.Entry<String, Drink> e = iterator.next();
                            if(e.getValue()==null){
                                iterator.remove();
                                continue;
                            }
                            boolean found=false;
                            for(MenuItem mi : menuItems){
                                if(Integer.toString(e.getValue().getId()).equals(mi.getService().getProperties().get("drink-id"))) {
                                    found = true;
                                    break;
                                }
                            } if(!found){
                              // Removal goes through the iterator so the map can be changed during
                              // the loop.
                              iterator.remove();
                            }
                        }
                    }

                    // Применяем параметр drink-redirect-id
                    if (drinks != null) {
                        // The service property "drink-redirect-id" is looked up as a key of the
                        // drinks map to skip the selector screen.
                        String drinkRedirectId = (String) environment.getMenuItem().getService().getProperties().get("drink-redirect-id");
                        if (drinkRedirectId != null) {
                            log.info("Found 'drink-redirect-id': " + drinkRedirectId);
                            Drink selectedDrink = drinks.get(drinkRedirectId);
                            if (selectedDrink != null) {
                                log.info("Selected drink: " + selectedDrink);
                                LocalSelectProductListener listener = new LocalSelectProductListener();
                                Map<String, Object> data = new HashMap<>();
                                data.put("#coffee.drink", selectedDrink);
                                // A found drink is handled as if Next were pressed on the
                                // selector, going straight to the topping query, and the selector
                                // screen is never shown.
                                listener.onAction("next",data,null);
                                return; // Завершаем выполнение после перенаправления
                            } else {
                                log.info("No drink found for 'drink-redirect-id' " + drinkRedirectId);
                            }
                        } else {
                            log.info("No 'drink-redirect-id' found. Proceeding with existing logic.");
                        }
                    }
                    // Without a usable redirect the full product selector is shown.
                    toShowShelfProducts();
                }
            }
        }

        @Override
        public String getMessage() {
            return LocalizedMessages.get("Module.input.coffee.products.request.wait", locale);
        }
    }

    /**
     * Список доступных топингов.
     */
    private class GetToppingsTask implements Task {
        private final Drink drink;

        public GetToppingsTask(Drink drink) {
            this.drink = drink;
        }

        @Override
        public Object execute() {
            Object object;
            try {
                //Топинги нумеруются с единицы
                Map<Integer, Topping> tpgs = new HashMap<Integer, Topping>();
                // Toppings 1 to 3 are queried in turn; an exception on any of them discards the
                // whole map and returns the exception.
                for (int i = 1; i < 4; i++) {
                    object = CoffeeMachine.getDefaultInstance().getTopping(i);
                    log.info("При запросе топпинга " + i + " получен object = " + object);
                    // Key 0 holds a default Topping and is added once any query returns non-null,
                    // e.g. only topping 2 found gives {0: default, 2: topping}; if all three
                    // return null the map is empty.
                    if (object != null) {
                        if (object instanceof Topping) {
                            Topping t = (Topping) object;
                            tpgs.put(i, t);
                        }
                        //Добавляем нулевой топинг с параметрами по умолчанию
                        tpgs.put(0, new Topping());
                    }
                }
                //Возвращаем топинги по их номерам
                return tpgs;
            } catch (final Exception ex) {
                log.error(ex, ex);
                object = ex;
            }
            return object;
        }

        @Override
        public void onResult(Object object) {
            if (object != null) {
                if (object instanceof Exception) {
                    showError(object);
                } else if (object instanceof Map) {
                    // The map replaces the toppings field before the product page reads it for the
                    // screen data and the sugar listener.
                    toppings = (Map<Integer, Topping>) object;
                    toShowProductPage(drink);
                }
            }
        }

        @Override
        public String getMessage() {
            return LocalizedMessages.get("Module.input.coffee.products.request.wait", locale);
        }
    }

    /**
     * Отображает информационное сообщение перед тем, как перейти на исходный экран ввода команд.
     */
    private void showError(Object object) {
        String message=null;
        String eventMessage=null;
        // The message depends on the argument: null gives the generic error, an Exception the
        // connection error, a StatusCM a status-specific text and a String is used as is.
        if (object == null)  {
            message = LocalizedMessages.get("Module.input.coffee.message.error", locale);
            eventMessage = LocalizedMessages.get("Module.input.coffee.message.error", Locale.ENGLISH);
        }
        if (object instanceof Exception)  {
            message = LocalizedMessages.get("Module.input.coffee.message.error.connection", locale);
            eventMessage = LocalizedMessages.get("Module.input.coffee.message.error.connection", Locale.ENGLISH);
        }
        // The key is built from the status error code; when no text exists for that code the
        // generic status text is the fallback.
        if (object instanceof StatusCM) {
            StatusCM scm = (StatusCM) object;
            message = LocalizedMessages.get("Module.input.coffee.message.error.status." + scm.getStatusError(), locale,
               LocalizedMessages.get("Module.input.coffee.message.error.status", locale));
            eventMessage = LocalizedMessages.get("Module.input.coffee.message.error.status." + scm.getStatusError(), Locale.ENGLISH,
               LocalizedMessages.get("Module.input.coffee.message.error.status", Locale.ENGLISH));
            log.info(scm.toString());
        }
        if (object instanceof String)  {
            message = (String) object;
            eventMessage= (String) object;
        }
        // The English form is sent to ProblemNotifier, so reports do not depend on the user's
        // locale.
        ProblemNotifier.notifyProblemOnce("" + eventMessage);

        log.info("Show error screen");
        // The dialog's listener cancels the module when it closes, so every error ends the sale.
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom, message, 10,
                DC.cases(1), UserCase.Ok);
        dialog.addListener(new LocalExitDialogListener());
        context.showDialog(dialog);
    }


    /**
     * Слушатель событий подтверждения сообщения об ошибке.
     * Переводит пользователя на исходный экран ввода команд.
     */
    private class LocalExitDialogListener implements DialogListener {

        @Override
        public void dialogClosed(final UserCase userCase) {
            // Cancel is called without an argument, returning from the module after any error
            // dialog.
            cancel(null);
        }
    }


    /**
     * Слушатель событий статусного экрана.
     * Переводит пользователя на экран получения списка доступных дринков или сообщение об ошибке
     */
    private class LocalStatusListener implements StatusActionListener {

        @Override
        public void onSuccess() {
            // Drinks are requested only after the status step succeeds.
            coffeeContext.getTaskExecutor().execute(new GetDrinksTask());
        }

        @Override
        public void onError(Object object) {
            // Status failures use the same error dialog, which ends the sale when closed.
            showError(object);
        }
    }



}
