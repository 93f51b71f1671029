/*
 * Shows a sum calculator screen and turns what happens on it into callbacks on a
 * PaySumCalculatorListener. start stores the listener, builds a LocalScreenListener, loads the
 * "calculator" screen from the scenario for the current locale, reads the rounding mode from it
 * and displays it. Edits of "input_sum" are recalculated with AdvCommissionCalculatorImpl and
 * pushed back to the screen; other actions run the matching scripted action sequence with
 * TerminalEnvironment, whose showScreen maps the targets exit, previous and pay to onRestore,
 * onPrev and onNext. The fields asd, cs and rounding are set while the screen is shown and read by
 * both inner classes, so start must run before any action arrives.
 */
package ru.torteza.module.input.calculate;

import i18n.LocalizedMessages;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.AdvancedCommissionCalculator;
import ru.torteza.input.model.advanced.AdvancedHardwareApi;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.MethodType;
import ru.torteza.input.model.advanced.OpenUrlTarget;
import ru.torteza.input.model.advanced.Rounding;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleRequestListener;
import ru.torteza.input.model.advanced.actions.cardmodule.CardOperation;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.input.model.advanced.actions.request.CardRequestListener;
import ru.torteza.input.model.advanced.actions.request.ServerConnector;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.ActionType;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.ComplexScreenListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.advanced.AdvCommissionCalculatorImpl;
import ru.torteza.module.input.template.UtilityHelper;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;

public class PaySumCalculator {

    /**
     * Id of the screen looked up in the scenario; it is also the description TerminalEnvironment
     * redisplays for unmapped target names.
     */
    private static final String CALCULATE_PAY_SUM_SCREEN = "calculator";
    private ApplicationContext context;
    private Environment env;
    private UtilityHelper utilityHelper;
    private Logger log;
    /**
     * Receives onRestore, onPrev and onNext; it is set only in start, so start must precede any
     * screen action.
     */
    private PaySumCalculatorListener listenerPaySum;
    private LocalScreenListener localListener;
    /**
     * Screen shown most recently by showScreen; the edit branch updates its sums only when it is a
     * CommonSumScreen.
     */
    private CommonScreen cs;
    /**
     * Rounding mode applied to recalculated sums; it is set in toShowScreen from the screen
     * description and is null until then.
     */
    Rounding rounding;
    /**
     * Environment passed to each ActionContext created for a non-edit screen action.
     */
    private TerminalEnvironment te;
    /**
     * Calculator screen description, replaced on each getScreenDescription call; its action map
     * resolves actions and its description is used for redisplay.
     */
    private AdvancedScreenDescription asd;

    /**
     * Only stores context and env and prepares the helpers; nothing is shown until start is
     * called.
     */
    public PaySumCalculator(ApplicationContext context, Environment env) {
        this.context = context;
        this.env = env;
        log = Logger.getLogger("pay");
        utilityHelper = new UtilityHelper("paycalculator");
        te = new TerminalEnvironment();
    }

    /**
     * Stores the listener and a fresh LocalScreenListener bound to env, then shows the screen;
     * calling it again replaces both before showing the screen anew.
     */
    public void start(PaySumCalculatorListener listener) {
        listenerPaySum = listener;
        localListener = new LocalScreenListener(context);
        localListener.setEnvironment(env);
        toShowScreen();
    }

    private void toShowScreen() {
        try {
            ScreenDescription sd = getScreenDescription(CALCULATE_PAY_SUM_SCREEN);
            // The rounding mode comes from the message of the second field in the screen's
            // sequence, which must be an IdentityField. "INTEGER" gives Rounding.INTEGER and
            // "NOMINAL" gives NOMINAL; any other text, including null, gives NONE. A missing field
            // or a field of another type throws and lands in the catch below.
            String roundingTmp = ((IdentityField) sd.getSequence().getFields().get(1)).getMessage();
            if ("NOMINAL".equals(roundingTmp)) {
                rounding = Rounding.NOMINAL;
            } else if ("INTEGER".equals(roundingTmp)) {
                rounding = Rounding.INTEGER;
            } else {
                rounding = Rounding.NONE;
            }
            log.info("Rounding method set to: " + rounding);
            showScreen(sd, localListener, true);
        } catch (Exception ex) {
            // Any failure while loading or showing is logged and reported once through
            // ProblemNotifier; no PaySumCalculatorListener method is called here.
            log.error(ex, ex);
            ProblemNotifier.notifyProblemOnce("PaySumCalculator "+ex.getMessage());
        }
    }

    private ScreenDescription getScreenDescription(String id) throws Exception {
        // The scenario is fetched again for the current locale on each call, so asd holds the
        // latest lookup, and its action map also supplies the button titles.
        Scenario scenario = utilityHelper.getScenario(env.getLocale());
        asd = scenario.getScreenById(id);
        ScreenDescription sd = asd.getDescription();
        processButtons(sd, asd.getActionMap());
        return sd;
    }

    private void showScreen(ScreenDescription sd, ScreenListener listener, boolean canBack) throws InitException {
        log.info(">>>>>>" + sd.getType() + "," + sd.getTitle());
        // The screen object is chosen by the description's type and decor; a null result becomes
        // an InitException, which toShowScreen and TerminalEnvironment.showScreen each handle.
        cs = CommonScreenStore.getScreen(sd.getType(), sd.getDecor());
        log.info(">>>>>>" + cs);
        if (cs == null) {
            throw new InitException("Can't get screen type: " + sd.getType());
        }
        cs.setListener(listener);
        // Both callers pass canBack as true, and the screen init is built from env with an empty
        // parameter map.
        cs.init(ScreenHelper.processBack(sd, true, canBack),
                InitModuleHelper.buildScreenInit(env, new HashMap()));
        // Display goes through ContentScreenAdapterKbr, while cs keeps referring to this screen
        // for later sum updates.
        context.showScreen(new ContentScreenAdapterKbr(cs));
    }

    /**
     * Button titles are keyed by action type, so when two actions share a type only the later
     * one's title is kept; the description is changed in place and also returned.
     */
    private ScreenDescription processButtons(ScreenDescription sd, ActionMap actionMap) {
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        for (Action action : actionMap.getActions()) {
            buttons.put(action.getType(), new ButtonInit(action.getTitle()));
        }
        sd.setButtons(buttons);
        return sd;
    }

    private class LocalScreenListener extends ComplexScreenListener {

        public LocalScreenListener(ApplicationContext context) {
            super(context);
        }

        /**
         * Handles every screen action: edit actions recalculate the shown sum, and anything else
         * runs a scripted action sequence.
         */
        @Override
        public void _onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // cancelListener goes to ModuleHelper.invoke before either branch runs, and is also
            // handed to the ActionContext below.
            ModuleHelper.invoke(cancelListener);

            if (ActionType.isEdit(action)) {
                // Recalculation needs "input_sum" to be an InputElement; otherwise the edit is
                // ignored. A non-numeric original value is logged and the screen left as it is.
                if (data != null) {
                    AdvCommissionCalculatorImpl acci = new AdvCommissionCalculatorImpl(PaySumCalculator.this.env);
                    if (data.get("input_sum") instanceof InputElement) {
                        InputElement ie = (InputElement) data.get("input_sum");
                        Double result;
                        try {
                            // Example: an original value of "150" is parsed to 150.0 and passed
                            // with the current rounding mode, and the returned value becomes the
                            // displayed sum.
                            result = acci.calculateIncomeSum(Double.parseDouble(ie.getOriginalValue()),rounding);
                        } catch (NumberFormatException ex) {
                            PaySumCalculator.this.log.warn("Can't parse sum: " + ie.getOriginalValue(), ex);
                            return;
                        }
                        if (cs instanceof CommonSumScreen) {
                            CommonSumScreen css = (CommonSumScreen) cs;
                            Sum zero = new Sum(0);
                            // Only the first sum carries the result; the five other Sum arguments
                            // reuse one zero instance, alongside an empty SumResult and three true
                            // flags.
                            css.updateSums(new Sum(result), zero, zero, zero, zero, new SumResult(), zero, true, true, true);
                        }
                    }
                }
            } else {
                try {
                    // The lookup tries the exact action type first, then its lower-case form under
                    // env's locale, so "Pay" falls back to "pay". If neither exists, act stays
                    // null and act.getSequence throws, which the catch turns into the error
                    // dialog.
                    Action act = asd.getActionMap().getActionByType(action);
                    if (act == null)
                        act = asd.getActionMap().getActionByType(action.toLowerCase(PaySumCalculator.this.env.getLocale()));
                    
                    PaySumCalculator.this.log.info("act = " + act);
                    // The context receives te as its environment, the caller's cancelListener and
                    // data, and the matched action's sequence.
                    ActionContext currentContext = new ActionContext(te, cancelListener, act.getSequence(), data, (short) 0);
                    currentContext.execute();
                } catch (Exception ex) {
                    // On any failure the error is logged, a SoftwareFault event is sent to the
                    // server, and a localized error dialog with a single Ok case is shown; closing
                    // it calls onRestore on the listener.
                    PaySumCalculator.this.log.error(ex, ex);
                    Event event = new Event(EventType.SoftwareFault, "Advanced: " + ex.getMessage());
                    PaySumCalculator.this.context.getServerConnector().sendEvent(event);

                    DialogScreen dialog = ComponentFactory.getInstance().
                            createDialog(DialogType.Error,
                                    LocalizedMessages.get("Provider.advanced.process.error", PaySumCalculator.this.env.getLocale()),
                                    10,
                                    DC.cases(1),
                                    UserCase.Ok);
                    dialog.addListener(new DialogListener() {
                        public void dialogClosed(UserCase userCase) {
                            listenerPaySum.onRestore();
                        }
                    });
                    PaySumCalculator.this.context.showDialog(dialog);
                }
            }
        }
    }

    /**
     * Environment handed to scripted actions; its showScreen turns target names into listener
     * callbacks.
     */
    private class TerminalEnvironment implements ru.torteza.input.model.advanced.Environment {
        static final long serialVersionUID = 2440777066888511555L;

        /**
         * "exit" maps to onRestore, "previous" or "previos" to onPrev, and "pay" to onNext. Any
         * other name redisplays the calculator description held in asd rather than a screen of
         * that name, and an InitException there is only logged through showError.
         */
        public void showScreen(String nextScreen, Map<String, Object> localData) {
            log.info("Needs to show screen: " + nextScreen);
            if ("exit".equals(nextScreen)) {
                listenerPaySum.onRestore();
            } else if ("previous".equals(nextScreen) || "previos".equals(nextScreen)) {
                listenerPaySum.onPrev();
            } else if ("pay".equals(nextScreen)) {
                listenerPaySum.onNext();
            } else
                try {
                    PaySumCalculator.this.showScreen(asd.getDescription(), localListener, true);
                } catch (InitException ex) {
                    showError(ex);
                }
        }

        public void showError(Exception ex) {
            // Logs at info level only; nothing is shown on screen.
            log.info("Произошла ошибка при обработке скрипта", ex);
        }

        public void handleError(Exception ex) {
            // Logs at error level, unlike showError.
            log.error(ex, ex);
        }

        public void showDialog(DialogAction action) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void execute(AsyncTask task) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void openUrl(String url, OpenUrlTarget target, MethodType method, String body, Map<String, String> headers) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void getCardTrack(int trackNumber, CardRequestListener listener) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void executeCardModuleTask(CardOperation operation, boolean wait, CardModuleRequestListener listener) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void openService(short serviceId, Map<String, Object> params) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public AdvancedCommissionCalculator getCommissionCalculator() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public ServerConnector getConnector() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public AdvancedHardwareApi getHardwareApi() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public InputElement getValue(String name) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getOffer(String name) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public Map<String, String> getPointParams() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public Short getOperator(String name) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void play(String name) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
