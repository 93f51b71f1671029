/*
 * Runs one service's scripted input flow and passes the collected data on to payment. _start loads
 * the scenario by the menu item's service code and prefills the shared dataContext map. If the
 * scenario names a card handler, it loads a smart card processor by reflection, then opens the
 * first screen. goToScreen reads screen ids: "exit", "previous"/"previos" and "pay" are special,
 * while any other id shows a scenario screen and makes its ActionMap current. User actions reach
 * ActionHandler, which runs the matching action sequence over a merged copy of dataContext. Those
 * sequences call back through TerminalEnvironment to show screens, dialogs and errors, run tasks
 * and reach card hardware.
 */
package ru.torteza.module.input.advanced;

import i18n.LocalizedMessages;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import ru.torteza.action.Action2;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.VSTemplateProcessor;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.hardware.device.cashin.ValidatorRegistry;
import ru.torteza.hardware.device.scanner.ScannerBase;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderMessages;
import ru.torteza.hdw.dev.crd.CardStateListener;
import ru.torteza.hdwbridge.Logger;
import ru.torteza.hdwbridge.smartcard.SmartCardProcessor;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.FeeSum;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.HardwareApi;
import ru.torteza.input.model.advanced.MethodType;
import ru.torteza.input.model.advanced.OpenUrlTarget;
import ru.torteza.input.model.advanced.PaymentParams;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.i18n.Messages;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.ActionParams;
import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleCallback;
import ru.torteza.input.model.advanced.actions.cardmodule.CardOperation;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.input.model.advanced.actions.request.MessageCallback;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.barcode.BarcodeData2;
import ru.torteza.input.model.field.barcode.BarcodeException;
import ru.torteza.input.model.field.barcode.BarcodeScanner;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.ResourcePaths;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.ScreenActionHandler;
import ru.torteza.module.input.advanced.attribute.AttributeResolver;
import ru.torteza.module.input.advanced.hdw.CardLogger;
import ru.torteza.module.input.advanced.hdw.CardReaderHandler;
import ru.torteza.module.input.advanced.hdw.SmartCardHandler;
import ru.torteza.module.input.mobile.MobileCapacities;
import ru.torteza.module.utils.ModuleActionListener;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.ScenarioCache;
import ru.torteza.provider.ProviderVerifier;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.Commission;
import ru.torteza.sound.SoundPlayer;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.PathUtils;

/**
 * Implements CardStateListener so that card reader state changes are forwarded, through
 * onCardState, to whichever screen is shown.
 */
public class AdvancedInputModule extends AbstractInputModule implements CardStateListener {
    private MenuItem menuItem;
    private Locale locale;
    /**
     * Loaded in _start; goToScreen, _createSSD and startCartPayment all read it, so none of them
     * may run before _start.
     */
    private Scenario scenario;
    /**
     * Values keyed by element name, plus '#'-prefixed service keys such as #sum or #chnum-name. A
     * new map is built on each _start, and showScreen swaps it for a copy without null values, so
     * do not hold a reference to an old instance.
     */
    private Map<String, Object> dataContext;
    private TerminalEnvironment terminalEnvironment;
    /**
     * Barcode from init data. It stays here until a shown screen whose description has a barcode
     * scanner parses it; a failed parse keeps it for the next such screen.
     */
    private String pendingBarcode;
    /**
     * Last ordinary screen id passed to goToScreen; special ids never land here. _restore shows
     * this screen again.
     */
    private String currentScreenId;
    /**
     * Replaced by each goToScreen call with the action map of the screen being entered;
     * ActionHandler looks actions up here.
     */
    private ActionMap actionMap;
    /**
     * Written by the ActionMapRestorer constructor and cleared at the end of _start;
     * ActionMapRestorer.run puts it back into actionMap.
     */
    private ActionMap previousActionMap;
    private Environment environment;
    private CommonScreen screen;
    private ScreenDescription screenDescription;
    private ScreenActionHandler actionListener;
    private ScenarioCache scenarioParser;
    private SumScreenDescription sumScreenDescription;
    private VSTemplateProcessor templateProcessor;

    /**
     * Created on the first card track request and reused after that. cancel drops it, so the next
     * request builds a fresh handler.
     */
    private CardReadHandler cardTrackProcessor;
    /**
     * Created lazily like cardTrackProcessor and also dropped by cancel; each task resets its
     * reject flag and listener before starting.
     */
    private CardOperationHandler cardModuleProcessor;

    /**
     * Set only when CardReaderHolder holds a card reader during _start; otherwise it stays null
     * and the hardware API hands out null.
     */
    private SmartCardHandler hardwareDevices;
    private CardReaderHandler hardwareAdapter;

    /**
     * Cancel listener for a "void" screen. When run, it restores the action map that was active
     * before that screen, then chains to the cancel listener that was set before it.
     */
    final class ActionMapRestorer implements Runnable {
        private Runnable previousCancelListener;

        /**
         * The write to previousActionMap happens here, at construction time, not when run is
         * called.
         */
        public ActionMapRestorer(Runnable prevCancel, ActionMap prevMap) {
            previousCancelListener = prevCancel;
            AdvancedInputModule.this.previousActionMap = prevMap;
        }

        @Override
        public final void run() {
            // A null map leaves the current actionMap as it is. This is the case when the void
            // screen was the first one shown, because _start clears previousActionMap afterwards.
            if (AdvancedInputModule.this.previousActionMap != null) {
                AdvancedInputModule.this.actionMap = AdvancedInputModule.this.previousActionMap;
            }
            PaymentHelper.runIfPresent(previousCancelListener);
        }
    }

    final class ActionHandler extends ScreenActionHandler {

        public ActionHandler(AppContext context) {
            super(context);
        }

        @Override
        public final void handleAction(String action, Map<String, Object> localData, Runnable cancelListener) {
            AdvancedInputModule.this.log.info("Action: " + action);
            AdvancedInputModule.this.cancelListener = cancelListener;
            try {
                if (DialogType.ERRORDIALOG.toString().equals(action)) {
                    String error = (String) localData.get("#error.message");
                    DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.ERRORDIALOG,
                            error,
                            3,
                            null,
                            UserCase.Ok);
                    AdvancedInputModule.this.context.showDialog(ds);
                } else {
                    Action act = AdvancedInputModule.this.actionMap.getActionByType(action);
                    if (act == null) {
                        // Case fallback: "Next" with no exact entry is retried as "next". If both
                        // lookups miss, act is null, and the following getSequence call ends in
                        // the catch block's error dialog.
                        act = AdvancedInputModule.this.actionMap.getActionByType(action.toLowerCase());
                    }
                    // Общий контекст дополняется локальными данными действия
                    Map<String, Object> actionData = new HashMap<String, Object>();
                    if (AdvancedInputModule.this.dataContext != null) {
                        actionData.putAll(AdvancedInputModule.this.dataContext);
                    }
                    // Local data goes in last and so overrides shared values. For example, context
                    // {a=1} and local {a=2} give the action a=2. dataContext itself is not changed
                    // here.
                    if (localData != null) {
                        actionData.putAll(localData);
                    }
                    ActionContext actionContext = new ActionContext(AdvancedInputModule.this.terminalEnvironment,
                            cancelListener,
                            act.getSequence(),
                            actionData,
                            (short) AdvancedInputModule.this.menuItem.getService().getId());
                    actionContext.execute();
                }
            } catch (Exception ex) {
                // Any failure in lookup or execution is logged and reported to the server as a
                // SoftwareFault event. A localized error dialog is then shown, and its
                // ModuleActionListener gets this module when the dialog is closed.
                AdvancedInputModule.this.log.error(ex, ex);
                ru.torteza.srv.api.event.Event event = new ru.torteza.srv.api.event.Event(EventType.SoftwareFault,
                        "Advanced: " + ex.getMessage());
                AdvancedInputModule.this.context.getClientInterface().enqueueEvent(event);
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        LocalizedMessages.get("Provider.advanced.process.error", AdvancedInputModule.this.locale),
                        10,
                        DC.cases(1),
                        UserCase.Ok);
                dialog.addListener(new ModuleActionListener(AdvancedInputModule.this));
                AdvancedInputModule.this.context.showDialog(dialog);
            }
        }

        @Override
        public final void onRedirect(int serviceId) {
            // Each onRedirect variant only delegates to the inherited _redirect overload for its
            // argument type.
            _redirect(serviceId);
        }

        @Override
        public final void onRedirect(ServiceType serviceType) {
            _redirect(serviceType);
        }

        @Override
        public final void onRedirect(MenuItem menuItem) {
            _redirect(menuItem);
        }

        @Override
        public final void onLocale(Locale locale) {
            super.onLocale(locale);
            Messages.setLocale(locale); // Установим для DSL
        }
    }

    /**
     * Bridge from the scenario's action sequences back to the module. Every call here works on the
     * module's current state: dataContext, environment, locale, context and the card handlers.
     */
    private class TerminalEnvironment implements ru.torteza.input.model.advanced.Environment {

        @Override
        public void showDialog(DialogAction dialog) {
            log.info("Требуется показ диалога: " + dialog);
            DialogScreen ds = ComponentFactory.getInstance().createDialog(dialog);
            context.showDialog(ds);
        }

        @Override
        public void showScreen(String nextScreen, Map<String, Object> localData) {
            log.info("Needs to show screen: " + nextScreen);
            dataContext.putAll(localData);
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            for (String key : dataContext.keySet()) {
                if (dataContext.get(key) != null) {
                    result.put(key, dataContext.get(key));
                }
            }
            dataContext = result;

            try {
                // An InitException from an unknown screen id or an unknown screen type goes
                // through showError, not out to the caller.
                goToScreen(nextScreen);
            } catch (InitException ex) {
                showError(ex);
            }
        }

        @Override
        public void showError(Exception ex) {
            log.info("Произошла ошибка при обработке скрипта", ex);
            String servId = "";
            if (environment.getMenuItem() != null && environment.getMenuItem().getService() != null) {
                servId = "(service=" + environment.getMenuItem().getService().getId() + ") ";
            }
            QueuedServerConnector serverConnector = AdvancedInputModule.this.context.getClientInterface();
            serverConnector.enqueueEvent(new ru.torteza.srv.api.event.Event(EventType.SoftwareFault,
                    "Advanced " + servId + ": " + ex.getMessage()));
            ScannerBase.getInstance().removeListener(barcodeListener);
            showErrorDialog(ex);
        }

        @Override
        public void execute(AsyncTask task) {
            log.info("Требуется выполнение задачи: " + task);
            // The task is wrapped with the module locale and handed to the cheque context's
            // executor instead of running on the caller's thread.
            context.getChequeContext().execute(new TaskAdapter(task, locale));
        }

        @Override
        public ru.torteza.input.model.advanced.actions.request.Connector getConnector() {
            // A new RequestConnector is built on every call, over the shared client interface.
            return new RequestConnector(context.getClientInterface());
        }

        @Override
        public HardwareApi getHardwareApi() {
            // A new adapter is built on each call. getDisplay and getPrinter return the card
            // handlers set up in _start, which can be null. getCardReader, getScale and getPinPad
            // always return null. getScanner builds a new PrintDispatcher over the printer queue.
            return new HardwareApi() {
                @Override
                public final ru.torteza.input.model.advanced.actions.hdw.SmartCardHandler getDisplay() {
                    return AdvancedInputModule.this.hardwareDevices;
                }

                @Override
                public final ru.torteza.input.model.advanced.actions.hdw.CardReader getPrinter() {
                    return AdvancedInputModule.this.hardwareAdapter;
                }

                @Override
                public final ru.torteza.input.model.advanced.actions.hdw.DeviceControl getCardReader() {
                    return null;
                }

                @Override
                public final ru.torteza.input.model.advanced.ActionHandler getScanner() {
                    return new PrintDispatcher(AdvancedInputModule.this.context.getPrinterQueue());
                }

                @Override
                public final ru.torteza.input.model.advanced.actions.hdw.DeviceAvailability getScale() {
                    return null;
                }

                @Override
                public final ru.torteza.input.model.advanced.actions.hdw.WebcamDevice getPinPad() {
                    return null;
                }
            };
        }

        @Override
        public void openService(short serviceId, Map<String, Object> params) {
            _redirect(serviceId, params);
        }

        @Override
        public String getOffer(String fileName) {
            if (fileName == null) {
                fileName = "offer";
            }
            Locale loc = environment.getLocale();
            String res;
            if ((res = templateProcessor.process(fileName + ((loc != null) ? "_" + loc.getLanguage() : "") + ".html")) != null)
                return res;
            else
                return templateProcessor.process(fileName + ".html");
        }

        @Override
        public Map<String, String> getPointParams() {
            Map<String, String> res = new HashMap<String, String>();
            String params;
            if ((params = environment.getPoint().getParams()) != null) {
                // Заменяем <br/> на перевод каретки
                params = params.replace("<br/>", "\n");
                Properties p = new Properties();
                try {
                    p.load(new StringReader(params));
                    for (String name : p.stringPropertyNames()) {
                        res.put(name, p.getProperty(name));
                    }
                } catch (IOException ex) {
                    // При невалидных параметрах, возвращаем пустой набор
                }
            }
            return res;
        }

        @Override
        public synchronized void getCardTrack(int track, final MessageCallback listener) {
            try {
                if (cardTrackProcessor == null) {
                    cardTrackProcessor = new CardReadHandler((AppContext) context, AdvancedInputModule.this);
                }
                cardTrackProcessor.startRead(environment, track, listener);
            } catch (Throwable e) {
                log.error(e, e);
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        LocalizedMessages.get("Provider.advanced.crs.error", locale),
                        10,
                        DC.cases(1),
                        UserCase.Ok);
                dialog.addListener(new DialogListener() {
                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        listener.onMessage(null);
                    }
                });
                context.showDialog(dialog);
            }
        }

        @Override
        public void executeCardModuleTask(CardOperation co, boolean needReject, final CardModuleCallback listener) {
            try {
                if (cardModuleProcessor == null) {
                    cardModuleProcessor = new CardOperationHandler((AppContext) context, environment, AdvancedInputModule.this);
                }
                cardModuleProcessor.setRejectCard(needReject);
                cardModuleProcessor.setListener(listener);
                cardModuleProcessor.start();
            } catch (Exception e) {
                log.error(e, e);
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        LocalizedMessages.get("Provider.advanced.crs.error", locale),
                        10,
                        DC.cases(1),
                        UserCase.Ok);
                dialog.addListener(new DialogListener() {
                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        listener.onError();
                    }
                });
                context.showDialog(dialog);
            }
        }

        @Override
        public void play(String file) {
            SoundPlayer.getInstance().play(file);
        }

        @Override
        public Short getOperator(String number) {
            Integer id = MobileCapacities.getInstance().findProvider(number);
            if (id == null)
                return null;
            return id.shortValue();
        }

        @Override
        public void openUrl(String type, OpenUrlTarget target, MethodType method, String url, Map<String, String> params) {
        }

        @Override
        public void handleError(Exception ex) {
            log.error(ex, ex);
        }

        @Override
        public InputElement getValue(String value) {
            return AttributeResolver.resolve(value, locale, menuItem.getService());
        }

        @Override
        public ru.torteza.input.model.advanced.CommissionCalculator getCommissionCalculator() {
            return new CommissionCalculator(environment);
        }
    }

    /**
     * The action handler, environment bridge and scenario cache are built once, here, and reused
     * across every _start of this module. A failure while building the template processor is
     * caught, so construction still succeeds.
     */
    public AdvancedInputModule(AppContext context) {
        super(context);
        actionListener = new ActionHandler(context);
        terminalEnvironment = new TerminalEnvironment();
        scenarioParser = new ScenarioCache(ResourcePaths.getScenarioDir(), ResourcePaths.getEncodeDir());
        try {
            templateProcessor = new VSTemplateProcessor(PathUtils.getAppHome());
        } catch (Throwable e) {
        }
    }

    @Override
    protected void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
        this.environment = environment;
        this.locale = environment.getLocale();
        this.menuItem = environment.getMenuItem();
        Messages.setLocale(environment.getLocale());
        actionListener.setEnvironment(environment);

        try {
            // If personal numbers cannot be read, the handler is simply not given any, and start
            // continues.
            actionListener.setPersonalNumbers(ReferenceManager.getInstance().getPersonalNumbers());
        } catch (ReferenceException ex) {
            // noop
        }

        dataContext = new HashMap<String, Object>();

        // The timing covers scenario loading, prefill and change-number setup. For example, 1200
        // ms sends a one-time problem notice, 50 ms logs at debug level, and 3 ms logs nothing.
        long begin = System.currentTimeMillis();
        try {
            log.info("Load scenario");
            scenario = scenarioParser.load(menuItem.getService().getCode(), environment.getLocale());
            log.info("Success");

            log.info("<<<<<" + scenario.getPrefillItem());
            PaymentHelper.prefillFromEnvironment(scenario.getPrefillItem(), environment, dataContext);
            dataContext.put("#chnum-name", scenario.getChangeNumber());
            // The printer type is stored as a string so scenario scripts can read it from the data
            // context.
            dataContext.put("#printer-type", context.getPrinterQueue().getPrinterType().toString());
            log.info(">>>>>" + dataContext);

            // Сразу заполняем служебные данные
            Session.getInstance().getPack().setChangeNumber(scenario.getChangeNumber());

            long end = System.currentTimeMillis();
            if (end - begin > 800) {
                Service service = environment.getMenuItem().getService();
                ProblemNotifier.notifyProblemOnce("Parsing form is too slow. Timeout="
                        + (end - begin) + " ms, service="
                        + service.getName() + "," + service.getId());
            } else if (end - begin > 5) {
                log.debug("Parsing timeout: " + (end - begin));
            }

            // Comes after the scenario load, since _createSSD scans the scenario's screens.
            sumScreenDescription = createSSD(environment);

            log.debug("Scenario: " + scenario);

            // Инициализация ридера, смарткарт-процессора и ридеро-корм адаптера
            String cardHandler = scenario.getCardHandler();

            // The holder is a shared singleton. A processor set here replaces the holder's
            // previous one before its card reader is read.
            CardReaderHolder cardProcStore = CardReaderHolder.getInstance();
            if (cardHandler != null) {
                // The processor class name comes from the scenario. For example, "Foo" gives
                // ru.torteza.smartcard.foo.CardProcessor, which must have a public (Logger)
                // constructor. Lookup or construction failures reach the Throwable catch below and
                // become ModuleInitException.
                Class smartCardProcessorClass = Class.forName(
                        "ru.torteza.smartcard."
                        + cardHandler.toLowerCase() + ".CardProcessor");
                Constructor cons = smartCardProcessorClass.getConstructor(Logger.class);
                SmartCardProcessor smartCardProcessor = (SmartCardProcessor) cons.newInstance(new CardLogger());
                cardProcStore.setProcessor(smartCardProcessor);
            }

            CardReader cardReader;
            // Both card handlers are built from the same reader; without one, both stay at their
            // earlier value.
            if ((cardReader = cardProcStore.getCardReader()) != null) {
                hardwareDevices = new SmartCardHandler(cardReader);
                hardwareAdapter = new CardReaderHandler(cardReader, this);
            }

            boolean isProcess = false;
            Map<String, Object> initData;
            // Init data switches on process mode. A string "barcode" is kept for parsing on a
            // later screen, and a string "card" is wrapped as an InputElement; then every input
            // value is copied in.
            if ((initData = environment.getInitData()) != null && !initData.isEmpty()) {
                // Если что-то переданно, то заполняем данные
                Object barcodeAttr;
                if ((barcodeAttr = initData.get("barcode")) instanceof String) {
                    pendingBarcode = (String) barcodeAttr;
                }
                Object cardAttr;
                if ((cardAttr = initData.get("card")) instanceof String) {
                    String card = (String) cardAttr;
                    dataContext.put("card", new InputElement("card", "Номер карты", card));
                }
                PaymentHelper.copyInputValues(initData, dataContext);
                isProcess = true;
            }
            // Если с новыми данными не требуется переходить,
            // переходим на начальное состояние
            String beginProcess = scenario.getBeginProcess();
            String beginTemplate = scenario.getBeginTemplate();
            // Precedence for the first screen: the template start when the session skips input,
            // then beginProcess when init data came in, then begin. For example, init data with an
            // empty beginProcess still opens begin.
            if (Session.getInstance().getPaymentTemplateState().isSkipInput()
                && beginTemplate != null && !beginTemplate.isEmpty()) {
                goToScreen(beginTemplate);
            } else if (isProcess && beginProcess != null && !beginProcess.isEmpty()) {
                goToScreen(beginProcess);
            } else {
                goToScreen(scenario.getBegin());
            }

            // Runs after the first screen is shown, so a restorer created by a void first screen
            // later finds null and keeps the current map.
            previousActionMap = null;
        } catch (ParseException e) {
            throw new DescriptionException(e);
        } catch (Throwable e) {
            throw new ModuleInitException(e);
        }
    }

    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        SumScreenDescription ssd = null;
        for (String key : scenario.getScreens().keySet()) {
            if (scenario.getScreens().get(key).getDescription() instanceof SumScreenDescription) {
                ssd = (SumScreenDescription) scenario.getScreens().get(key).getDescription();
                break;
            }
        }

        if (ssd == null) {
            ssd = new SumScreenDescription();
            ssd.setType("sum");
        }
        return ssd;
    }

    @Override
    protected void _restore() {
        PaymentHelper.runIfPresent(cancelListener);
        try {
            goToScreen(currentScreenId);
        } catch (InitException ex) {
            ProblemNotifier.notifyError(ex);
        }
    }

    @Override
    public synchronized void cancel(Action2 intent) {
        try {
            if (cardModuleProcessor != null) {
                cardModuleProcessor.cancel();
                cardModuleProcessor = null;
            }
            if (cardTrackProcessor != null) {
                cardTrackProcessor.cancel();
                cardTrackProcessor = null;
            }

            super.cancel(intent);
        } catch (Exception ex) {
            log.error(ex, ex);
            PaymentHelper.runIfPresent(cancelListener);
        }
    }

    private void setCancelListener(Runnable cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public Map<String, Object> getDataContext() {
        return dataContext;
    }

    @Override
    protected void mergeData(Map<String, Object> local) {
        if (local != null) {
            dataContext.putAll(local);
        }
    }

    @Override
    protected void showCurrentScreen() {
        if (screen != null) {
            try {
                screen.init(ScreenDescriptionBuilder.withButtons(screenDescription, actionMap),
                        InputScreenHelper.createScreenInit(environment, dataContext));
                screen.setListener(actionListener);
                context.showScreen(new KeyboardFocusContentScreen(screen));
            } catch (InitException ex) {
                ProblemNotifier.notifyError(ex);
            }
        } else {
            log.error("Current screen not set");
        }
    }

    @Override
    protected void showNextScreen() {
        actionListener.onAction("Next", dataContext, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void goToScreen(String screenId) throws InitException {
        log.info("Go to screen: " + screenId);
        // "exit" cancels the module, both "previous" and "previos" go back, and "pay" starts
        // payment. Any other id is a scenario screen.
        if ("exit".equals(screenId)) {
            cancel(null);
        } else if ("previous".equals(screenId)
                   || "previos".equals(screenId)) {
            back();
        } else if ("pay".equals(screenId)) {
            // With screen cleared, card events in onCardState no longer reach the last input
            // screen.
            screen = null;
            Object obj = dataContext.get("#sum");
            Pack pack = Session.getInstance().getPack();
            Sum operationSum = pack.getOperationSum();
            if (obj != null) {
                TransactionSum ts = (TransactionSum) obj;
                // The sum is stored in minor units. For example, sum 12345 with 2 fraction digits
                // gives 123.45. Without #sum, the pack's existing operation sum is used. #sum must
                // hold a TransactionSum, or the cast fails.
                operationSum = new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits()));
            }
            applySumLimits(pack);
            PaymentParams pparams;
            // A non-blank payment key selects cart payment, where the variable under that key
            // holds the cart items.
            if ((pparams = scenario.getPaymentParams()) != null && pparams.getKey() != null
                    && !pparams.getKey().trim().isEmpty()) {
                // Оплата по корзине
                Object cart;
                if ((cart = dataContext.get(pparams.getKey())) == null) {
                    throw new InitException("Переменная с именем " + pparams.getKey() + " не задана");
                }
                pack.setSumDistributionType(pparams.getDistributionType());
                InputScreenHelper.replacePlaceholders(dataContext);
                startCartPayment(environment, sumScreenDescription, dataContext, operationSum, null, null, cart);
            } else {
                // Провоцируем вызов стандартного платежного процесса
                pack.setAllowReturn(pparams != null && pparams.isAllowReturn());
                pack.setPrintByOne(pparams != null && pparams.isSingleCheck());
                InputScreenHelper.replacePlaceholders(dataContext);
                _startPayment(environment, sumScreenDescription, dataContext, operationSum, null, null);
            }
        } else {
            currentScreenId = screenId;
            AdvancedScreenDescription as;
            if ((as = scenario.getScreenById(screenId)) == null) {
                throw new InitException("Screen with id='" + screenId + "' not found");
            }
            ScreenDescription description = as.getDescription();
            // A void screen has no UI. Its action map becomes current, and "Next" fires at once.
            if ("void".equals(description.getType())) {
                ActionMap priorMap = actionMap;
                actionMap = as.getActionMap();
                // A void screen has no UI and fires "Next" at once. The restorer gets the current
                // cancel listener and the map that was active before this screen; its constructor
                // also writes that map into previousActionMap.
                actionListener.onAction("Next", dataContext, new ActionMapRestorer(cancelListener, priorMap));
            } else {
                actionMap = as.getActionMap();
                // The screen comes from the store by type and decor; a null result means an
                // unknown type and throws below.
                screen = CommonScreenStore.getScreen(description.getType(), description.getDecor());
                if (screen != null) {
                    screenDescription = description;
                    // Stored in the inherited barcodeScanner field for the barcode handling
                    // outside this method.
                    barcodeScanner = screenDescription.getBarcodeScanner();

                    ScreenDescription sd;
                    // A scanner set to disable Next gets a description built without an active
                    // Next button.
                    if (barcodeScanner != null && barcodeScanner.isDisableButtonNext()) {
                        sd = ScreenDescriptionBuilder.withNextDisabled(description, actionMap);
                    } else {
                        sd = ScreenDescriptionBuilder.withButtons(description, actionMap);
                    }

                    sd = ScreenDescriptionBuilder.withTitleFromData(sd, dataContext);
                    screen.init(sd, InputScreenHelper.createScreenInit(environment, dataContext));
                    screen.setListener(actionListener);
                    context.showScreen(new KeyboardFocusContentScreen(screen));

                    BarcodeScanner bscaner = description.getBarcodeScanner();
                    // A successful parse merges the barcode's elements into dataContext and clears
                    // pendingBarcode. A BarcodeException is logged and leaves the barcode for the
                    // next scanner screen.
                    if (pendingBarcode != null && bscaner != null) {
                        // Попытка распарсить встроенный штрих-код
                        try {
                            BarcodeData2 parse = bscaner.getParser().parse(pendingBarcode);
                            Map<String, InputElement> convert = ActionParams.indexByKey(parse.getElements());
                            dataContext.putAll(convert);
                            pendingBarcode = null;
                        } catch (BarcodeException ex) {
                            log.warn(ex, ex);
                        }
                    }

                    if (description.getSound() != null) {
                        SoundPlayer.getInstance().play(description.getSound());
                    }
                } else {
                    throw new InitException("Unknown screen type: " + description.getType());
                }
            }
        }
    }

    /**
     * Each limit is applied only when its key holds the expected type. For example, #sum-max of
     * 500000 with 2 digits sets 5000.00. A model FeeSum is converted into the commission FeeSum on
     * the pack.
     */
    private void applySumLimits(Pack pack) {
        Object obj;
        if ((obj = dataContext.get("#sum-min")) instanceof TransactionSum) {
            TransactionSum ts = (TransactionSum) obj;
            pack.setMinSum(new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits())));
        }
        if ((obj = dataContext.get("#sum-max")) instanceof TransactionSum) {
            TransactionSum ts = (TransactionSum) obj;
            pack.setMaxSum(new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits())));
        }
        if ((obj = dataContext.get("#sum-deposit-max")) instanceof TransactionSum) {
            TransactionSum ts = (TransactionSum) obj;
            pack.setMaxDepositSum(new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits())));
        }
        if ((obj = dataContext.get("#fee-sum")) instanceof FeeSum) {
            FeeSum fs = (FeeSum) obj;
            log.info("Set provider fee: " + fs);
            pack.setProviderFee(new ru.torteza.service.comission.FeeSum(fs.getFee(), fs.getFeeName(), fs.getFeePercent()));
        }
    }

    /**
     * pCart must be a List of Data items. A personal commission found for this service wins over
     * the menu item's commission, and the pack records which one was used. Each selected item with
     * a non-zero sum becomes one Payment.
     */
    private void startCartPayment(Environment environment, SumScreenDescription ssd, Map<String, Object> data, Sum operationSum, Service srv, Commission comm, Object pCart) throws InitException {
        if (pCart instanceof List) {
            List<Data> cart = (List<Data>) pCart;
            List<Payment> payments = new LinkedList<Payment>();
            Pack pack = Session.getInstance().getPack();
            Service s = environment.getMenuItem().getService();
            int sid = s.getId();
            Short stid = s.getServiceTypeId();
            Commission comission = null;
            Commission personal = ProviderVerifier.findPersonalCommission(data, sid, stid);
            pack.setPersonalComm(false);
            if (personal != null) {
                log.info("Set personal commission: " + personal);
                comission = personal;
                pack.setPersonalComm(true);
            } else {
                comission = environment.getMenuItem().getCommission();
            }
            pack.setService(s);
            pack.setCommission(comission);
            pack.setPrintByOne(scenario.getPaymentParams().isSingleCheck());
            pack.setAllowReturn(scenario.getPaymentParams().isAllowReturn());
            // Наполняем пакет service-string данными из корзины
            for (Data dt : cart) {
                Map<String, InputElement> elems = StoreHelper.convert(dt.getElements());
                // An item counts as selected only when its "selected" value is exactly "1".
                if ("1".equals(StoreHelper.getFromElementMap("selected", elems).getValue())) {
                    // Если выбрана
                    InputElement ie = StoreHelper.getFromElementMap("summ", elems);
                    InputElement ie2 = StoreHelper.getFromElementMap("service-count", elems);
                    int count = 1;
                    // The count defaults to 1; a non-numeric "service-count" aborts the whole
                    // payment with an InitException.
                    if (ie2 != null && !ie2.getValue().isEmpty()) {
                        try {
                            count = Integer.parseInt(ie2.getValue());
                        } catch (NumberFormatException ex) {
                            throw new InitException("Некорректное значение количества услуги", ex);
                        }
                    }
                    if (ie.getValue().isEmpty()) {
                        continue;
                    }
                    try {
                        // A comma is read as a decimal point. For example, "12,50" with count 3
                        // gives a payment sum of 37.50. Empty or zero sums skip the item.
                        Sum sum = new Sum(Double.parseDouble(ie.getValue().replace(',', '.')));
                        if (sum.isEmpty()) {
                            continue;
                        }
                        Payment p = new Payment();
                        p.setOperationSum(sum.mul(count));
                        Map<String, Object> paymentData = new HashMap<String, Object>();
                        PaymentParams params;
                        // The map put second wins on key clashes, so the firstParamsContext flag
                        // decides whether cart values or form values take precedence.
                        if ((params = scenario.getPaymentParams()) != null && params.isFirstParamsContext()) {
                            // параметрами из первичной формы приоритетней параметров из корзины
                            paymentData.putAll(data);
                            paymentData.putAll(elems);
                        } else {
                            // параметры из корзины приоритетней первичных параметров
                            paymentData.putAll(elems);
                            paymentData.putAll(data);
                        }
                        p.setData(StoreHelper.clearMulti(paymentData));
                        payments.add(p);
                    } catch (Exception ex) {
                        log.error(ex, ex);
                        throw new InitException("Некорректное значение суммы", ex);
                    }
                }
            }
            // If no item produces a payment, the cart payment fails instead of starting empty.
            if (payments.isEmpty()) {
                throw new InitException("Услуги не выбраны");
            }
            pack.setPayments(payments);
            pack.setOperationSum(operationSum);
            CommonSumScreen css = (CommonSumScreen) CommonScreenStore.getSumScreen(ssd, environment.getMenuItem(), true);
            try {
                ScreenInit si = InputScreenHelper.createScreenInit(environment, data, environment.getMenuItem().getService(), comission);
                // "coin-enable" is "true" only when a coin validator exists and is enabled.
                if (ValidatorRegistry.getInstance() != null) {
                    si.getData().put("coin-enable",
                                     String.valueOf(ValidatorRegistry.getInstance().getCoinValidator() != null &&
                                                    ValidatorRegistry.getInstance().getCoinValidator().isEnabled()));
                }
                si.setPayments(Session.getInstance().getPack().getPayments());
                css.init(ssd, si);
                log.info("Start payment");
                // Payment continues in the payment module with the prepared sum screen; an
                // InitException while preparing it is only reported.
                environment.getPaymentModule().onEnter(environment, css);
            } catch (InitException ex) {
                ProblemNotifier.notifyError(ex);
            }
        } else {
            // Any cart value that is not a List is rejected with an InitException.
            throw new InitException(pCart + " не является nested data");
        }
    }

    @Override
    public void onCardState(int cardState) {
        log.info("Card state is change: " + CardReaderMessages.stateMessage(cardState));
        // Проверяем на текущем экране поддежку обработки событий прочики
        // Если поддержка есть, то посылает сигнал обработчику, иначе ничего
        // не делаем
        if (cardState == 2) {
            if (screen != null) {
                log.info("Notify screen");
                screen.onEvent(new Event(0));
            } else {
                log.info("Screen is null, skip");
            }
        } else {
            if (screen != null) {
                screen.onEvent(new Event(2));
            }
        }
    }

    /**
     * Shows the same localized error dialog as ActionHandler's catch block, and closing it calls
     * back into this module through ModuleActionListener.
     */
    private void showErrorDialog(Exception ex) {
        log.error(ex, ex);
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                DialogType.Error,
                LocalizedMessages.get("Provider.advanced.process.error", locale),
                10,
                DC.cases(1),
                UserCase.Ok);
        dialog.addListener(new ModuleActionListener(this));
        context.showDialog(dialog);
    }
}
