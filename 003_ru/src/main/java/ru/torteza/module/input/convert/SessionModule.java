/*
 * Runs a server-driven input session. _start sends a StartSessionRequest, and ScreenConverter
 * turns each Screen in a reply into an ordered list of ScreenStatus steps, which are shown one at
 * a time. The inner action handler moves forward and back through those steps. Past either end it
 * asks the server for the next or previous screen, sending the collected input values whose keys
 * do not start with "#"; if the screen's action bar has pay, it sends a FinishSessionRequest
 * instead. The inner result handler shows returned screens, and on a finish reply it builds
 * payment data and a sum and starts the payment.
 */
package ru.torteza.module.input.convert;

import i18n.LocalizedMessages;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.torteza.action.ContextAction;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.ServiceContext;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cash.Sum;
import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.Field;
import ru.torteza.dynamic.input.model.field.FieldBar;
import ru.torteza.dynamic.input.model.field.impl.SimpleField;
import ru.torteza.dynamic.input.model.message.Message;
import ru.torteza.dynamic.input.model.message.MessageType;
import ru.torteza.dynamic.input.model.screen.Screen;
import ru.torteza.dynamic.input.model.transport.message.TransportMessage;
import ru.torteza.dynamic.input.model.transport.message.impl.FinishSessionRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.FinishSessionResponse;
import ru.torteza.dynamic.input.model.transport.message.impl.GetNextScreenRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.GetPrevScreenRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.GetScreenResponse;
import ru.torteza.dynamic.input.model.transport.message.impl.StartSessionRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.StartSessionResponse;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.AbstractInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.ScreenActionHandler;
import ru.torteza.module.utils.ModuleActionListener;
import ru.torteza.module.utils.RunnableActionListener;

public final class SessionModule extends AbstractInputModule {

    private Locale locale;
    /**
     * User input keyed by element key. Insertion order is kept, so the FieldBar sent to the server
     * lists fields in the order they were entered. It also holds the local "#sum" entry.
     */
    private final Map<String, Object> dataContext = new LinkedHashMap<String, Object>();
    /**
     * Steps of currentScreen; the position of currentStatus is always found again with indexOf
     * rather than stored.
     */
    private List<ScreenStatus> statuses;
    private ScreenStatus currentStatus;
    private Screen currentScreen;
    private Restorable parentModule;
    private Environment environment;

    private ScreenActionHandler screenListener;

    /**
     * Stays null until a start or screen reply has been shown successfully; showErrorDialog uses
     * null to tell a failed start from a failure inside a running session.
     */
    private Integer sessionId;

    private final ResultListener resultHandler = new SessionResultHandler();

    /**
     * Keys of fields whose entered values are copied into "#sum" when the user moves forward.
     */
    private Set<String> sumFieldKeys;

    public SessionModule(AppContext context) {
        super(context);
    }

    @Override
    protected final void _start(Environment environment, Restorable parentModule) throws DescriptionException, ModuleInitException {
        this.environment = environment;
        this.parentModule = parentModule;

        // Cleared on every start, so a restarted module neither reuses an old session id nor falls
        // back to an old server screen.
        sessionId = null;
        currentScreen = null;

        // A new action handler bound to this module instance is created for each start and
        // initialized with the new environment.
        screenListener = new SessionScreenActionHandler((AppContext) context);
        screenListener.init(environment);

        dataContext.clear();

        // The reply reaches resultHandler, which shows the first screen; until then statuses and
        // currentStatus hold no data from this start.
        context.getChequeContext().execute(new OnlineRequestTask(this, new StartSessionRequest(), resultHandler));
    }

    @Override
    protected final void _restore() {
        // Runs the pending cancel listener and then shows the current step again; if no step was
        // ever shown, showStatus throws and the problem is only reported.
        PaymentHelper.runIfPresent(cancelListener);

        try {
            showStatus(currentStatus);
        } catch (InitException ex) {
            log.error(ex, ex);
            ProblemNotifier.notifyProblem(ex.getMessage());
        }
    }

    @Override
    protected final SumScreenDescription _createSSD(Environment environment) {
        // Payment starts from a description of type "sum"; _startPayment receives it through
        // createSSD when the session finishes.
        SumScreenDescription ssd = new SumScreenDescription();
        ssd.setType("sum");
        return ssd;
    }

    @Override
    public final Map<String, Object> getDataContext() {
        return dataContext;
    }

    /**
     * Turns user actions on the shown screens into local step changes, server requests, exit or
     * back navigation.
     */
    final class SessionScreenActionHandler extends ScreenActionHandler {

        private SessionModule owner;

        public SessionScreenActionHandler(AppContext context) {
            super(context);
            owner = SessionModule.this;
        }

        @Override
        public final void handleAction(String name, Map<String, Object> extras, Runnable cancelListener) {

            // Stored on the module so that later failure paths, including OnlineRequestTask and
            // showErrorDialog, run the listener belonging to the latest action.
            this.owner.cancelListener = cancelListener;
            if (ActionType.isNext(name)) {
                // The values are merged before navigating, so both the next local step and any
                // server request see them.
                this.owner.dataContext.putAll(extras);
                if (extras != null) {
                    // mirror values of sum fields into the "#sum" entry
                    for (String key : extras.keySet()) {
                        // If several sum fields appear in one action, whichever the iteration
                        // reaches last ends up as "#sum".
                        if (owner.sumFieldKeys != null
                                && owner.sumFieldKeys.contains(key)) {
                            owner.dataContext.put("#sum",
                                    new InputElement("#sum", "", ((InputElement) extras.get(key)).getValue()));
                        }
                    }
                }
                // showing next status
                if (owner.statuses.indexOf(owner.currentStatus) < owner.statuses.size() - 1) {
                    try {
                        owner.showStatus(owner.statuses.get(owner.statuses.indexOf(owner.currentStatus) + 1));
                        // Returning here keeps a local step change from also sending a server
                        // request.
                        return;
                    } catch (InitException ex) {
                        owner.log.error(ex, ex);
                        PaymentHelper.runIfPresent(cancelListener);
                        return;
                    }
                }
                // send request for next screen
                try {
                    // Every InputElement except those with null or "#"-prefixed keys is sent, so
                    // "#sum" stays local; values of other types are skipped.
                    FieldBar fb = new FieldBar();
                    for (Object o : owner.dataContext.values()) {
                        if (o instanceof InputElement) {
                            InputElement ie = (InputElement) o;
                            if (ie.getKey() != null && !ie.getKey().startsWith("#")) {
                                fb.addField(new SimpleField(ie.getKey(), ie.getKeyTitle(), ie.getValue()));
                            }
                        }
                    }

                    // A screen offering pay ends the session with its fields, and any other screen
                    // asks for the next one. Both carry the session id and the current screen
                    // code.
                    owner.context.getChequeContext().execute(
                            new OnlineRequestTask(owner, owner.currentScreen.getActionBar().hasPay() ? new FinishSessionRequest(owner.sessionId, owner.currentScreen.getCode(), fb) : new GetNextScreenRequest(owner.sessionId, owner.currentScreen.getCode(), fb), owner.resultHandler));
                } catch (WrongArgumentException ex) {
                    owner.log.error(ex, ex);
                    PaymentHelper.runIfPresent(cancelListener);
                }
            } else if (ActionType.isExit(name)) {
                owner.cancel(null);
            } else if (ActionType.isPrev(name)) {
                // showing previous status
                if (owner.statuses.indexOf(owner.currentStatus) > 0) {
                    try {
                        owner.showStatus(owner.statuses.get(owner.statuses.indexOf(owner.currentStatus) - 1));
                        return;
                    } catch (InitException ex) {
                        owner.log.error(ex, ex);
                        PaymentHelper.runIfPresent(cancelListener);
                        return;
                    }
                }
                // send request for prev screen
                if (owner.currentScreen.getActionBar().hasPrev()) {
                    try {
                        owner.context.getChequeContext().execute(
                                new OnlineRequestTask(owner, new GetPrevScreenRequest(owner.sessionId, owner.currentScreen.getCode()), owner.resultHandler));
                        return;
                    } catch (WrongArgumentException ex) {
                        owner.log.error(ex, ex);
                        PaymentHelper.runIfPresent(cancelListener);
                        return;
                    }
                }
                owner.back();
            }
        }
    }

    /**
     * Receives every online reply for this module. onResult and onCancel always return false.
     */
    final class SessionResultHandler implements ResultListener {

        private SessionModule owner;

        private SessionResultHandler() {
            owner = SessionModule.this;
        }

        @Override
        public final boolean onResult(int error, TransportMessage result) {
            owner.log.info("On result: " + error + " " + result);
            if (error == 0) {
                if (result instanceof StartSessionResponse) {
                    StartSessionResponse ssr = (StartSessionResponse) result;
                    try {
                        // sessionId is updated only after the screen was shown without error, so a
                        // failed display leaves the previous id in place.
                        owner.showScreen(ssr.getScreen());
                        owner.sessionId = ssr.getSession();
                    } catch (InitException ex) {
                        owner.log.error(ex, ex);
                        // A start reply that cannot be shown cancels the module with a context
                        // action, while a later bad screen only shows the error dialog.
                        owner.cancel(new ContextAction((AppContext) owner.context));
                    }
                } else if (result instanceof GetScreenResponse) {
                    GetScreenResponse gsr = (GetScreenResponse) result;
                    try {
                        owner.showScreen(gsr.getScreen());
                        owner.sessionId = gsr.getSession();
                    } catch (InitException ex) {
                        showErrorDialog();
                    }
                } else if (result instanceof FinishSessionResponse) {
                    FinishSessionResponse fsr = (FinishSessionResponse) result;

                    Map<String, Object> localData = new LinkedHashMap<String, Object>();
                    InputElement id1 = null;
                    // Builds the payment data from the returned fields, keyed by code with colons
                    // removed from titles. For values of length 40 and 12, id1 takes the second
                    // one. If no value is shorter than 35 characters, id1 becomes "-"; an empty or
                    // missing field list leaves out id1 entirely.
                    if (fsr.getFieldBar() != null && fsr.getFieldBar().getFields() != null) {
                        if (!fsr.getFieldBar().getFields().isEmpty()) {
                            for (Field f : fsr.getFieldBar().getFields()) {
                                String title = f.getTitle();
                                if (title != null) {
                                    title = title.replace(":", "");
                                }
                                localData.put(f.getCode(), new InputElement(f.getCode(), title, String.valueOf(f.getValue())));
                                if (id1 == null && String.valueOf(f.getValue()).length() < 35) {
                                    id1 = new InputElement("id1", title, String.valueOf(f.getValue()));
                                }
                            }
                            if (id1 == null) {
                                id1 = new InputElement("id1", "-", "-");
                            }
                            localData.put("id1", id1);
                        }
                    }

                    // The sum can come in three forms. A TransactionSum is scaled by its fraction
                    // digits, so 12345 with 2 digits gives 123.45. A text value must consist of
                    // digits with at most two decimals, so "100.5" and "100." are accepted and
                    // "1,5" leaves the sum null. A Sum is used as it is.
                    Object obj = owner.dataContext.get("#sum");
                    Sum operationSum = null;
                    if (obj != null) {
                        if (obj instanceof TransactionSum) {
                            TransactionSum ts = (TransactionSum) obj;
                            operationSum = new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits()));
                        } else if (obj instanceof InputElement) {
                            InputElement ie = (InputElement) obj;
                            if (ie.getValue().matches("^\\d+(\\.\\d{0,2})?")) {
                                operationSum = new Sum(Double.parseDouble(ie.getValue()));
                            } else if (ie.hasFlag(2048)) {
                                owner.log.error("Wrong sum format: " + ie);
                            } else {
                                owner.log.error("Wrong sum format: " + ie.getValue());
                            }
                        } else if (obj instanceof Sum) {
                            operationSum = (Sum) obj;
                        }
                    }

                    // A null operationSum still reaches _startPayment; only the log shows that the
                    // text was rejected.
                    owner._startPayment(owner.environment, owner.createSSD(owner.environment), localData, operationSum, null, null);
                } else {
                    owner.log.info("Unknown object: " + result);
                    showErrorDialog();
                }
            } else {
                owner.log.info("Error status: " + error);
                showErrorDialog();
            }
            return false;
        }

        @Override
        public final boolean onCancel() {
            showErrorDialog();
            return false;
        }

        /**
         * Without a session id the dialog gets a ModuleActionListener for the module; inside a
         * session it gets a listener that runs the stored cancel listener.
         */
        private void showErrorDialog() {
            DialogScreen ds = ComponentFactory.getInstance().createDialog(
                    DialogType.Error,
                    LocalizedMessages.get("Module.dynamic.request.error", owner.getLocale()),
                    10, DC.cases(8, owner.getLocale()),
                    UserCase.Ok);

            if (owner.sessionId == null) {
                ds.addListener(new ModuleActionListener(owner));
            } else {
                ds.addListener(new RunnableActionListener(owner.cancelListener));
            }

            owner.context.showDialog(ds);
        }
    }

    /**
     * Shows one step and makes it current. A step whose description type has no screen in
     * CommonScreenStore is still made current without anything being displayed.
     */
    private void showStatus(ScreenStatus st) throws InitException {
        if (st == null) {
            throw new InitException("ScreenStatus can't be null");
        }

        CommonScreen screen;
        if ((screen = CommonScreenStore.getScreen(st.getDescription().getType())) != null) {
            // Each display initializes the screen from the environment and the current
            // dataContext, so values entered earlier reappear on revisited steps.
            screen.init(st.getDescription(), InputScreenHelper.createScreenInit(environment, dataContext));
            screen.setListener(screenListener);
            context.showScreen(new KeyboardFocusContentScreen(screen));
        }
        currentStatus = st;
        // Blank or whitespace-only messages are ignored; any other message is shown as an error
        // dialog over the step.
        if (st.getMessage() != null && !st.getMessage().trim().isEmpty()) {
            DialogScreen ds = ComponentFactory.getInstance().createDialog(
                    DialogType.Error, st.getMessage(),
                    10, DC.cases(8, null),
                    UserCase.Ok);
            context.showDialog(ds);
        }
    }

    /**
     * Converts a server screen into steps and shows the first one. currentScreen and dataContext
     * change only once conversion yields at least one step, although sumFieldKeys has already been
     * replaced by then.
     */
    private void showScreen(Screen screen) throws InitException {
        if (screen == null) {
            throw new InitException("Screen can't be null");
        }

        sumFieldKeys = ScreenConverter.collectSumPurchaseCodes(screen);

        statuses = ScreenConverter.convertScreen(screen);
        if (statuses.isEmpty()) {
            throw new InitException("CurrentScreens can't be empty");
        }

        currentScreen = screen;

        // The context is cleared before the first step is initialized, so values from the previous
        // screen are neither shown nor sent again.
        dataContext.clear();

        showStatus(statuses.get(0));

        if (screen.getMessageBar() != null
                && screen.getMessageBar().getMessages() != null) {
            // Only the first ERROR message is shown; the return stops the loop after that dialog.
            for (Message m : screen.getMessageBar().getMessages()) {
                if (m.getType() == MessageType.ERROR) {
                    DialogScreen ds = ComponentFactory.getInstance().createDialog(
                            DialogType.Error, m.getMessage(),
                            10, DC.cases(8, null),
                            UserCase.Ok);
                    context.showDialog(ds);
                    return;
                }
            }
        }
    }

    /**
     * Returns null, and every LocalizedMessages and DC.cases call in this module uses that value
     * as the locale.
     */
    public final Locale getLocale() {
        return null;
    }

    /**
     * Returns the listener stored by the most recent screen action; OnlineRequestTask runs it when
     * a request fails.
     */
    public final Runnable getCancelListener() {
        return cancelListener;
    }

    private Restorable getParentModule() {
        return parentModule;
    }

    public final ServiceContext getContext() {
        return context;
    }

    public final Environment getEnvironment() {
        return environment;
    }
}
