/*
 * Drives a multi-screen data-entry flow for one payment service. _start loads the service's form
 * and seeds the shared data map from the environment, the init data and an optional init barcode.
 * It then either walks the form's screen sequences or, for a form with no screens, goes straight
 * to the final step. Navigation keeps a stack of path snapshots, each a stack of ScreenPos cursors
 * through nested sequences, so Next pushes a new snapshot and Prev pops one. The final step either
 * enqueues a demand and shows an info dialog, or goes through an optional confirm screen,
 * verification with commission and an optional verify-result screen before handing the sum and
 * data to _startPayment. Inner listener classes receive the screen and verifier callbacks and call
 * back into the module, sharing data, cancelListener and confirmShown.
 */
package ru.torteza.module.input.form;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Session;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.control.CashManager;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.hardware.device.scanner.ScanDataListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.advanced.PaymentParams;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.ScreenSequence;
import ru.torteza.input.model.field.barcode.BarcodeData2;
import ru.torteza.input.model.field.barcode.BarcodeException;
import ru.torteza.input.model.field.barcode.BarcodeScanner;
import ru.torteza.input.model.field.selector.custom.RedirectCustomData;
import ru.torteza.input.model.field.selector.custom.SequenceCustomData;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ConfirmScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputLogger;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.ScreenActionHandler;
import ru.torteza.module.utils.ModuleActionListener;
import ru.torteza.provider.CommissionVerifyListener;
import ru.torteza.provider.ProviderVerifier;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.sound.SoundPlayer;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.verify.ArgumentType;
import ru.torteza.srv.api.verify.VerifyDataItem;
import ru.torteza.srv.api.verify.VerifyResult;

/**
 * Модуль ввода данных. Ввод с помощью нескольких экранов.
 */
public final class InputModule extends AbstractInputModule {

    /**
     * Set by _start and read by every later step for the menu item, service, locale and init data;
     * the confirm listeners' onLocale changes its locale.
     */
    private Environment environment;
    /**
     * Single listener for all form screens; _start calls its init(environment) before any screen
     * is shown.
     */
    private final ScreenActionHandler screenListener;
    /**
     * Loaded in _start by service code and locale; it supplies the screen sequence, demand
     * message, confirm settings, sum-limit keys, sum description and payment params.
     */
    private Form form;
    /**
     * Runs the verify-with-commission request whose outcome arrives in VerifyListener.
     */
    private final ProviderVerifier serviceProvider;
    /**
     * Хранилище данных модуля. Обобщение элементов: преимуществ и полей данных формы
     */
    private Map<String, Object> data;
    /**
     * Each entry is a full snapshot of the path to the visible screen: the bottom ScreenPos
     * belongs to the root sequence and the top one to the innermost nested sequence. Snapshots are
     * separate copies, so popping one brings back the previous screen exactly.
     */
    private Stack<Stack<ScreenPos>> screenStack;
    /**
     * Last screen accepted by presentScreen; showCurrentScreen redisplays it.
     */
    private ScreenDescription currentScreen;
    /**
     * Tells ScreenHelper.processBack whether a parent module exists, via parent != null.
     */
    private Restorable parent;
    /**
     * True once the flow has reached the confirm screen, so _restore rebuilds that screen instead
     * of a form screen; Prev on the confirm screen clears it.
     */
    private boolean confirmShown;

    public InputModule(AppContext context) {
        super(context);
        serviceProvider = new ProviderVerifier(context);
        screenListener = new RedirectListener2(context);
    }

    /**
     * Старт модуля ввода.
     *
     * @param environment окружение
     * @param parent      родительский модуль
     * @throws ru.torteza.module.input.DescriptionException ошибка в описании формы
     * @throws ru.torteza.module.input.ModuleInitException  ошибка при инициализации модуля
     */
    @Override
    @SuppressWarnings("unchecked")
    public void _start(final Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
        this.environment = environment;
        this.parent = parent;
        // A fresh stack and data map on every start, so a restarted module carries no values from
        // an earlier run.
        this.screenStack = new Stack<Stack<ScreenPos>>();
        screenListener.init(environment);
        confirmShown = false;
        data = new LinkedHashMap<String, Object>();
        try {
            log.info("Start parce forms");
            long begin = System.currentTimeMillis();
            Service srv = environment.getMenuItem().getService();
            form = FormLoader.loadById(srv.getCode(), environment.getLocale());
            // Fills data in order: the form's prefill items taken from the environment, then the
            // init data values.
            PaymentHelper.prefillFromEnvironment(form.getPrefillItem(), environment, data);
            PaymentHelper.copyInputValues(environment.getInitData(), data);
            Session.getInstance().getPack().setChangeNumber(form.getChangeNumber());
            long end = System.currentTimeMillis();
            // Elapsed time covers loading and prefilling. Above 800 ms it is reported once through
            // ProblemNotifier; above 5 ms it is only logged at debug level.
            if ((end - begin) > 800) {
                ProblemNotifier.notifyProblemOnce("Parsing form is too slow. Timeout=" + (end - begin) + " ms, " +
                        "service=" + srv.getName() + "," + srv.getId());
            } else {
                if ((end - begin) > 5)
                    log.debug("Parsing timeout: " + (end - begin));
            }
            Map<String, Object> initData = environment.getInitData();
            if (initData != null && !initData.isEmpty()) {
                log.info("Init data: " + initData);
                // An init-data barcode is parsed with the first screen's scanner, so its fields
                // are in data before any screen shows. A BarcodeException is only logged and the
                // start continues.
                Object barcode = initData.get("barcode");
                if (barcode instanceof String) {
                    try {
                        String barcodeStr = (String) barcode;
                        List<ScreenDescription> screens = form.getScreenSequence().getScreens();
                        // Takes the first screen of the form. A form without screens has no
                        // scanner, so the barcode is not parsed.
                        ScreenDescription firstScreen = (screens != null && !screens.isEmpty()) ? screens.get(0) : null;
                        BarcodeScanner barcodeScanner = firstScreen != null ? firstScreen.getBarcodeScanner() : null;
                        if (barcodeScanner != null) {
                            BarcodeData2 inputData = barcodeScanner.getParser().parse(barcodeStr);
                            StoreHelper.mergeData(data, inputData.getElements());
                        }
                    } catch (BarcodeException e) {
                        log.error("Error on parsing input data", e);
                    }
                }
            }
            log.info("Form = " + form);
            // A form with no screens merges its sequence fields and goes to the final step;
            // otherwise the root sequence starts at its first screen.
            if (form.getScreenSequence().getScreens() == null || form.getScreenSequence().getScreens().isEmpty()) {
                StoreHelper.mergeData(data, form.getScreenSequence().getFields());
                if (form.getDemandMessage() != null && !form.getDemandMessage().isEmpty()) {
                    sendDemandMessage();
                } else {
                    showConfirmOrPay();
                }
            } else {
                showSequence(form.getScreenSequence());
            }
            log.info("Screen show");
        } catch (Exception e) {
            // Any exception raised while loading or starting is wrapped in ModuleInitException for
            // the caller.
            throw new ModuleInitException(e);
        }
    }

    @Override
    final public Map<String, Object> getDataContext() {
        return data;
    }

    /**
     * Parses the init-data barcode with the first screen's scanner and merges the parsed elements
     * into data; a parse failure is logged and leaves data unchanged.
     */
    private void applyInitBarcode() {
        Map<String, Object> initData = environment.getInitData();
        if (initData != null && !initData.isEmpty()) {
            log.info("Init data: " + initData);
            Object barcode = initData.get("barcode");
            if (barcode instanceof String) {
                try {
                    String barcodeStr = (String) barcode;
                    List<ScreenDescription> screens = form.getScreenSequence().getScreens();
                    ScreenDescription firstScreen = screens.get(0);
                    BarcodeScanner barcodeScanner = firstScreen.getBarcodeScanner();
                    if (barcodeScanner != null) {
                        BarcodeData2 inputData = barcodeScanner.getParser().parse(barcodeStr);
                        StoreHelper.mergeData(data, inputData.getElements());
                    }
                } catch (BarcodeException e) {
                    log.error("Error on parsing input data", e);
                }
            }
        }
    }

    /**
     * Показываем экран sequence
     *
     * @param ss sequence
     * @throws InitException ошибка на старте модуля ввода
     */
    private void showSequence(ScreenSequence ss) throws InitException {
        // Sequence fields are merged before the first screen is built, so the screen init made
        // from data already contains them.
        StoreHelper.mergeData(data, ss.getFields());
        // The new snapshot copies the current path and adds a cursor at index 0 of ss, so the
        // nested sequence sits above the screen that opened it. ss must have at least one screen
        // because get(0) is used.
        Stack<ScreenPos> sses = new Stack<ScreenPos>();
        if (!screenStack.isEmpty()) {
            sses.addAll(screenStack.peek());
        }
        sses.push(new ScreenPos(ss, 0));
        screenStack.push(sses);
        showScreen(ss.getScreens().get(0));
    }

    /**
     * Обработка события на нажатие кнопки <b>Next</b>. Ищем цепочку экранов, которая еще не закомчилась. Текущий В
     * новой цепочке выставляем курсор на следующий. экран после текущего экрана. Показываем выставленный экран.
     * Пытаемся найти цепочку которая еще не закомчилась (не показаны все экраны). Ту цепочку, которую нашли -
     * помещаем в стек цепочек. В найденную цепочку устанавливаем курсор на экран, следующий за текущим. Пока
     * редактируем только верхнюю цепочку. Но сохраняем предшествующую цепочку.
     */
    private void goToNextScreen() {
        // Works on a copy so the previous snapshot stays intact for Prev. Finished cursors are
        // popped innermost first; the first one with a following screen is advanced and the
        // trimmed path pushed. Example: path [(A,0) with 3 screens, (B,1) with 2]: B has no index
        // 2 and is dropped, A moves to 1, snapshot [(A,1)] is pushed and A's second screen shown.
        Stack<ScreenPos> copy = new Stack<ScreenPos>();
        copy.addAll(screenStack.peek());
        while (!copy.isEmpty()) {
            ScreenPos pos = copy.pop();
            ScreenSequence ss = pos.getSequence();
            // копируем экран который надо показать
            if (pos.getIndex() + 1 < ss.getScreens().size()) {
                copy.push(new ScreenPos(pos.getSequence(), pos.getIndex() + 1));
                // Stack.add appends at the top, the same as push.
                screenStack.add(copy);
                showScreen(pos.getSequence().getScreens().get(pos.getIndex() + 1));
                return;
            }
        }
        // Reached only when every sequence in the path is finished; no new snapshot is pushed in
        // that case.
        if (form.getDemandMessage() != null && !form.getDemandMessage().isEmpty()) {
            sendDemandMessage();
        } else {
            showConfirmOrPay();
        }
    }

    private void showConfirmOrPay() {
        // check show confirmation
        if (environment.getMenuItem().getService().isShowConfirm()) {
            ConfirmScreenDescription sd = new ConfirmScreenDescription();
            // presentScreen later overwrites this id with the stack depth.
            sd.setId("confirm");
            String confirmScreen = form.getConfirmScreen();
            if (confirmScreen != null && !confirmScreen.isEmpty())
                sd.setType(confirmScreen);
            String confirmSound = form.getConfirmSound();
            if (confirmSound != null && !confirmSound.isEmpty()) {
                sd.setSound(confirmSound);
            }
            sd.setButtons(InputScreenHelper.createCommissionButtons());
            // The service name is passed as the default for the localized confirm-title key.
            sd.setTitle(PaymentHelper.getLocalizedOrDefault("Provider.universal.confirm.title", environment.getLocale(),
                    environment.getMenuItem().getService().getName()));
            // Set before showing, so a restore while this screen is up rebuilds it.
            confirmShown = true;
            showScreenWithListener(sd, new PaymentConfirmListener());
        } else {
            startServiceRequest();
        }
    }

    private void startServiceRequest() {
        MenuItem mi = environment.getMenuItem();
        // The verifier reports back through VerifyListener: onResult, onCancel, onRetry or onSkip.
        serviceProvider.verifyDataWithCommission(mi.getService(),
                mi.getCommission(),
                mi.isVerify(), data,
                new VerifyListener(),
                environment.getLocale(),
                mi.isIgnoreMinMaxCommission());
    }

    private void goBackScreen() {
        // Popping the top snapshot uncovers the previous one, whose innermost cursor is the screen
        // shown before the last Next or nested sequence. If none is left, the snapshot is pushed
        // back so the stack is not emptied here, and the module leaves through back().
        Stack<ScreenPos> current = screenStack.pop();
        if (!screenStack.empty()) {
            ScreenPos pos = screenStack.peek().peek();
            showScreen(pos.getSequence().getScreens().get(pos.getIndex()));
        } else {
            screenStack.push(current);
            back();
        }
    }


    private void showScreen(ScreenDescription sd) {
        try {
            // A failure to build the screen is reported, not thrown, so callers keep running.
            presentScreen(sd, screenListener, true);
        } catch (InitException e) {
            ProblemNotifier.notifyError(e);
        }
    }

    private void showScreenWithNextFlag(ScreenDescription sd, boolean canDisableNext) {
        try {
            // Presents with canDisableNext false, so a scanner screen's Next button is enabled;
            // failures go to ProblemNotifier.
            presentScreen(sd, screenListener, false);
        } catch (InitException e) {
            ProblemNotifier.notifyError(e);
        }
    }


    private void showScreenWithListener(ScreenDescription sd, ScreenListener sl) {
        try {
            // Used for the confirm and verify-result screens, which need their own listener
            // instead of screenListener.
            presentScreen(sd, sl, true);
        } catch (InitException e) {
            ProblemNotifier.notifyError(e);
        }
    }

    private void presentScreen(ScreenDescription sd, ScreenListener listener, boolean canDisableNext) throws InitException {
        log.info(">>>>>>" + sd.getType() + "," + sd.getTitle());
        // The screen id is the current number of snapshots: "1" for the first screen, "2" after
        // one Next.
        sd.setId(screenStack.size() + "");
        InputLogger.logStack(screenStack);
        CommonScreen screen = CommonScreenStore.getScreen(sd.getType(), sd.getDecor());
        // An unknown type and decor pair throws InitException before currentScreen changes, so
        // showCurrentScreen keeps the last screen that was accepted.
        if (screen == null) {
            throw new InitException("Can't get screen type: " + sd.getType());
        }
        currentScreen = sd;

        BarcodeScanner barcodeScanner = sd.getBarcodeScanner();
        if (barcodeScanner != null) {
            // For a scanner screen that disables Next, the button is looked up as "Next" and then
            // "next", and is enabled only when canDisableNext is false. showScreen passes true, so
            // Next starts disabled, while showCurrentScreen passes false.
            if (barcodeScanner.isDisableButtonNext()) {
                String btnName = "Next";
                ButtonInit buttonInit = sd.getButtons().get(btnName);
                if (buttonInit == null)
                    buttonInit = sd.getButtons().get(btnName.toLowerCase());
                if (buttonInit != null) {
                    buttonInit.setEnable(!canDisableNext);
                }
            }
        }
        screen.setListener(listener);
        // The second processBack argument is true only on the first screen of the root sequence,
        // meaning exactly one snapshot whose innermost cursor is at index 0. The && order keeps
        // peek away from an empty stack.
        screen.init(ScreenHelper.processBack(sd, screenStack.size() == 1 && screenStack.peek().peek().getIndex() == 0, parent != null),
                InputScreenHelper.createScreenInit(environment, data));

        context.showScreen(new KeyboardFocusContentScreen(screen));
        // The sound plays after the screen is handed to the context.
        if (sd.getSound() != null)
            SoundPlayer.getInstance().play(sd.getSound());
    }

    @Override
    final protected void mergeData(Map<String, Object> local) {
        // A null map is ignored; otherwise local values overwrite data entries with the same key.
        if (local != null)
            data.putAll(local);
    }

    @Override
    protected void showCurrentScreen() {
        try {
            // Redisplays the last presented screen with canDisableNext false, so a
            // scanner-controlled Next button comes back enabled.
            presentScreen(currentScreen, screenListener, false);
        } catch (InitException e) {
            ProblemNotifier.notifyError(e);
        }
    }

    @Override
    protected final void showNextScreen() {
        // Advances exactly as a Next action on a form screen does.
        goToNextScreen();
    }

    @Override
    final public ScanDataListener getBarcodeScannerListener() {
        return null;
    }

    @Override
    public void _restore() {
        log.info("Restore input module");
        // Order of checks: the confirm stage first, then an empty stack leads to back(), else the
        // screen at the top snapshot's innermost cursor is shown again without pushing a snapshot.
        if (confirmShown) {
            showConfirmOrPay();
        } else if (screenStack.isEmpty()) {
            back();
        } else {
            ScreenPos pos = screenStack.peek().peek();
            showScreen(pos.getSequence().getScreens().get(pos.getIndex()));
        }
    }

    private void sendDemandMessage() {
        log.info("Send demand request");
        // Each demand takes the next value of the "question" sequence as its number.
        int val = SequenceManager.nextValue("question");
        StringBuilder sb = new StringBuilder();
        // The payload lists data as key=value pairs, each ending with ';', for example
        // "account=123;code=7;".
        for (InputElement element : StoreHelper.convert(data)) {
            sb.append(element.getKey()).append("=").append(element.getValue()).append(";");
        }
        // The service id is cast to short, keeping only its low 16 bits.
        context.getClientInterface().enqueueDemand(new Demand(val, (short) environment.getMenuItem().getService().getId(), sb.toString()));
        log.info("Show message");
        String message = form.getDemandMessage();
        DialogScreen dlg = ComponentFactory.getInstance().createDialog(
                DialogType.Info,
                message,
                10,
                DC.cases(1, environment.getLocale()), UserCase.Ok);

        // The dialog's listener is a ModuleActionListener built around this module, so the dialog
        // result goes back to it.
        dlg.addListener(new ModuleActionListener(this));
        context.showDialog(dlg);
    }

    private void startPayment() {
        InputLogger.logData(data);
        Object obj = data.get("#sum");
        // The session operation sum is the default and stays in place when "#sum" is missing, of
        // another type or badly formatted.
        Sum sum = Session.getInstance().getPack().getOperationSum();
        Sum minSum = null;
        Sum maxSum = null;
        if (obj != null) {
            if (obj instanceof TransactionSum) {
                TransactionSum ts = (TransactionSum) obj;
                // TransactionSum holds minor units: 12345 with 2 fraction digits gives 12345 *
                // 10^-2 = 123.45.
                sum = new Sum(ts.getSum() * Math.pow(10.0, -ts.getFractionDigits()));
            } else if (obj instanceof InputElement) {
                InputElement element = (InputElement) obj;
                // Text must be digits with an optional point and up to two decimals. "150",
                // "150.5" and "150." parse; "1,50" and "-5" are rejected and logged.
                if (element.getValue().matches("^\\d+(\\.\\d{0,2})?")) {
                    sum = new Sum(Double.parseDouble(element.getValue()));
                } else {
                    // With flag 2048 set the whole element is logged, otherwise only its value.
                    if (element.hasFlag(2048))
                        log.error("Wrong sum format: " + element);
                    else
                        log.error("Wrong sum format: " + element.getValue());
                }
            } else if (obj instanceof Sum) {
                sum = (Sum) obj;
            }
        }
        // The form names a data key for each limit, and the value is parsed like #sum. The pack
        // receives null when the key is absent, of another type or badly formatted.
        if (form.getMinSumLimit() != null) {
            obj = data.get(form.getMinSumLimit());
            if (obj instanceof TransactionSum) {
                TransactionSum ts = (TransactionSum) obj;
                minSum = new Sum(ts.getSum() * Math.pow(10.0, -ts.getFractionDigits()));
            } else if (obj instanceof InputElement) {
                InputElement element = (InputElement) obj;
                if (element.getValue().matches("^\\d+(\\.\\d{0,2})?")) {
                    minSum = new Sum(Double.parseDouble(element.getValue()));
                } else {
                    if (element.hasFlag(2048))
                        log.error("Wrong sum-min format: " + element);
                    else
                        log.error("Wrong sum-min format: " + element.getValue());
                }
            } else if (obj instanceof Sum) {
                minSum = (Sum) obj;
            }
            Session.getInstance().getPack().setMinSum(minSum);
        }
        if (form.getMaxSumLimit() != null) {
            // The upper limit uses the same lookup and parsing as the lower one.
            obj = data.get(form.getMaxSumLimit());
            if (obj instanceof TransactionSum) {
                TransactionSum ts = (TransactionSum) obj;
                maxSum = new Sum(ts.getSum() * Math.pow(10.0, -ts.getFractionDigits()));
            } else if (obj instanceof InputElement) {
                InputElement element = (InputElement) obj;
                if (element.getValue().matches("^\\d+(\\.\\d{0,2})?")) {
                    maxSum = new Sum(Double.parseDouble(element.getValue()));
                } else {
                    if (element.hasFlag(2048))
                        log.error("Wrong sum-max format: " + element);
                    else
                        log.error("Wrong sum-max format: " + element.getValue());
                }
            } else if (obj instanceof Sum) {
                maxSum = (Sum) obj;
            }
            Session.getInstance().getPack().setMaxSum(maxSum);
        }
        PaymentParams pp = form.getPaymentParams();
        // Without payment params, both pack flags are false.
        Session.getInstance().getPack().setPrintByOne(pp != null && pp.isSingleCheck());
        Session.getInstance().getPack().setAllowReturn(pp != null && pp.isAllowReturn());

        // Placeholders in data are replaced just before data and the resolved sum go to
        // _startPayment.
        InputScreenHelper.replacePlaceholders(data);
        _startPayment(environment, createSSD(environment), data, sum, null, null);
    }

    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        // The cast requires the form's sum description to be a SumScreenDescription.
        return (SumScreenDescription) form.getSumDescription();
    }


    private Map<String, Object> collectParams(List<String> params) {
        // Returns an empty map for null or empty params. A single "$all" copies all of data;
        // otherwise each named key maps to its data value, or null when absent. Example:
        // ["acc","x"] with only acc in data gives {acc=value, x=null}.
        Map<String, Object> map = new HashMap<String, Object>();
        if (params == null || params.isEmpty())
            return map;
        if (params.size() == 1 && "$all".equals(params.get(0))) {
            map.putAll(data);
        } else {
            for (String s : params)
                map.put(s, data.get(s));
        }
        return map;
    }

    /**
     * Handles actions from every form screen. It stores the cancel callback, merges the screen
     * values, then routes by redirect data, then sequence data, then the action name.
     */
    final private class RedirectListener2 extends ScreenActionHandler {

        private InputModule module;

        public RedirectListener2(AppContext context) {
            super(context);
            module = InputModule.this;
        }

        @Override
        public void handleAction(String action, Map<String, Object> data, Runnable listener) {
            module.log.info("action=" + action);
            module.cancelListener = listener;
            // Screen values are merged before any routing so every later step sees them; the data
            // parameter hides the module field, hence module.data.
            module.data.putAll(data);
            Object obj = data.get("#redirect");
            // A redirect selection leaves this module at once with the chosen params, and no
            // navigation follows.
            if (obj instanceof RedirectCustomData) {
                RedirectCustomData rcd = (RedirectCustomData) obj;
                module._redirect(rcd.getService(), module.collectParams(rcd.getParams()));
                return;
            }
            // A sequence selection takes precedence over the action name. A non-empty sequence
            // opens as a nested level; an empty one merges its fields and advances as Next would.
            obj = data.remove("#sequence");
            InputLogger.logData(module.data);
            try {
                if (obj instanceof SequenceCustomData) {
                    SequenceCustomData scd = (SequenceCustomData) obj;
                    ScreenSequence ss = scd.getScreenSequence();
                    if (ss.getScreens() != null && !ss.getScreens().isEmpty()) {
                        module.showSequence(ss);
                    } else {
                        StoreHelper.mergeData(module.data, ss.getFields());
                        module.goToNextScreen();
                    }
                } else if ("Next".equals(action)) {
                    module.goToNextScreen();
                } else if ("Prev".equals(action)) {
                    module.goBackScreen();
                } else if ("Exit".equals(action)) {
                    module.cancel(null);
                }
            } catch (InitException e) {
                ProblemNotifier.notifyError(e);
            }
        }

        @Override
        public void onRedirect(int serviceId) {
            // No params are forwarded on this path, since collectParams(null) returns an empty
            // map.
            module._redirect(serviceId, module.collectParams(null));
        }

        @Override
        public void onRedirect(ServiceType type) {
            module._redirect(type);
        }

        @Override
        public void onRedirect(MenuItem item) {
            module._redirect(item);
        }

    }

    /**
     * Listens on the confirm screen shown before verification: Next starts the verify request and
     * Prev returns to the form.
     */
    final private class PaymentConfirmListener extends ScreenAdapter {

        private InputModule module = InputModule.this;

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable listener) {
            module.log.info("Action " + action + " on confirm screen");
            module.cancelListener = listener;
            if (ActionType.isNext(action)) {
                module.startServiceRequest();
            } else if (ActionType.isExit(action)) {
                module.cancel(null);
            } else if (ActionType.isPrev(action)) {
                // confirmShown is cleared first so _restore shows the last form screen, or calls
                // back() when the stack is empty.
                module.confirmShown = false;
                module._restore();
            }
        }

        @Override
        public void onLocale(Locale locale) {
            // Localized text built later, such as the confirm title on a restore, uses the new
            // locale.
            module.environment.setLocale(locale);
        }

        @Override
        public void onRedirect(int serviceId) {
            Keeper current = CashManager.getInstance().getKeeper();
            module.log.info("canRedirect: Request for permission to redirect from PaymentModule");
            // A redirect is refused while the current keeper holds a non-empty sum; with no keeper
            // or an empty sum it proceeds without forwarding data.
            if (current != null && !current.getSum().isEmpty()) {
                module.log.info("canRedirect: Current keeper is not empty. Skip redirect");
                return;
            }
            module.log.info("canRedirect: Keeper is empty.");
            module._redirect(serviceId);
        }

    }

    /**
     * Listens on the verify-result screen. Next goes to payment without a new verification; Prev
     * calls _restore, which shows the confirm screen if confirmShown is still set and otherwise a
     * form screen.
     */
    final private class VerifyConfirmListener extends ScreenAdapter {
        private InputModule module = InputModule.this;

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable listener) {
            module.log.info("Action " + action + " on confirm screen");
            module.cancelListener = listener;
            if (ActionType.isNext(action)) {
                module.startPayment();
            } else if (ActionType.isExit(action)) {
                module.cancel(null);
            } else if (ActionType.isPrev(action)) {
                module._restore();
            }
        }

        @Override
        public void onLocale(Locale locale) {
            module.environment.setLocale(locale);
        }
    }

    final private class VerifyListener implements CommissionVerifyListener {

        private InputModule module = InputModule.this;

        @Override
        public void onResult(VerifyResult result) {
            module.log.info("Verify complete: " + result);
            boolean addItem;
            // With no data items there is nothing to show, so payment starts directly.
            if (result.getDataItems() != null && result.getDataItems().length > 0) {
                addItem = false;
                for (VerifyDataItem vdi : result.getDataItems()) {
                    // Items of a type other than In or InOut are stored with their flags replaced
                    // by 3. In and InOut items keep their own flags, 0 when none, and mark that
                    // there is something to confirm.
                    if (!(ArgumentType.In.equals(vdi.getType()) || ArgumentType.InOut.equals(vdi.getType()))) {
                        InputElement element = new InputElement(vdi.getKey(), vdi.getKeyTitle(),
                                vdi.getValue(), vdi.getValueTitle(),
                                vdi.getFlags() != null ? vdi.getFlags() : 0);
                        element.setFlags(3);
                        module.data.put(vdi.getKey(), element);
                    } else {
                        addItem = true;
                        module.data.put(vdi.getKey(), new InputElement(vdi.getKey(), vdi.getKeyTitle(),
                                vdi.getValue(), vdi.getValueTitle(),
                                vdi.getFlags() != null ? vdi.getFlags() : 0));
                    }
                }
                // A returned purchase sum is stored under "#sum", which startPayment reads; it
                // replaces the entered sum only if it is one of the types startPayment accepts.
                if (result.getSumPurchase() != null) {
                    module.data.put("#sum", result.getSumPurchase());
                }
                // Payment starts directly when no In or InOut item came back, or when the service
                // has verify results turned off; otherwise a result screen titled by the verifier
                // waits for Next.
                if (!addItem) {
                    module.log.info("Not added items to confirm, go to payment");
                    module.startPayment();
                    return;
                }
                if (!module.environment.getMenuItem().getService().isShowVerifyResult()) {
                    module.startPayment();
                    return;
                }
                ConfirmScreenDescription sd = new ConfirmScreenDescription();
                sd.setButtons(InputScreenHelper.createCommissionButtons());
                sd.setTitle(result.getTitle());
                module.showScreenWithListener(sd, new VerifyConfirmListener());
            } else {
                module.startPayment();
            }
        }

        @Override
        public void onCancel() {
            module.log.info("Verify error");
            // Runs the cancel callback saved from the last screen action, if one is set.
            PaymentHelper.runIfPresent(module.cancelListener);
        }

        @Override
        public void onRetry() {
            module.log.info("Erron on verify. Restore module");
            // Calls the inherited restore to show the module again after a verify error.
            module.restore();
        }

        @Override
        public void onSkip() {
            // Skipping verification goes straight to payment with data as collected so far.
            module.startPayment();
        }
    }

}
