/*
 * Turns card-module callbacks into kiosk screens and dialogs. onEvent maps each UserInterfaceEvent
 * to an info screen, the PIN screen, the shared wait screen or a dialog, and the other listener
 * methods build the balance, input-form, selector and question screens. The module is told that a
 * step is done through its Runnable or listener. This happens directly, from a dialog or screen
 * adapter, or through a task submitted to the cheque context. One wait screen and one PIN screen
 * are made in the constructor and reused, and onPinEdit writes into the same PIN screen that
 * PIN_REQUIRE shows. Subclasses supply closeSession and may override onScreenData.
 */
package ru.torteza.module.card;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.ServiceContext;
import ru.torteza.application.CommonContentScreen;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.Amount;
import ru.torteza.cards.v2.connector.model.AmountType;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.cards.v2.module.InputFormListener;
import ru.torteza.cards.v2.module.SelectItemListener;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonDynamicScreen;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ScreenActionHandler;
import ru.torteza.system.util.ThreadUtil;

public abstract class CardEventHandler implements UserInterfaceEventListener {

    /**
     * Package-visible so InputFormAdapter can reach the cheque context through handler.appContext;
     * holds the AppContext given to the constructor.
     */
    ServiceContext appContext;
    /**
     * Shared by ONLINE_REQUEST and TAKE_CARD; each of them sets the text before showing it, so the
     * screen never keeps the other event's message.
     */
    private WaitScreen waitScreen;

    /**
     * One instance for the handler's lifetime: PIN_REQUIRE initializes and shows it, and onPinEdit
     * updates its "pin" field, so both must work on this same object.
     */
    private CommonDynamicScreen pinScreen;
    private Environment environment;
    private UserInterfaceEvent event;
    /**
     * Source of the init params for the card-require, tips, PIN and selector screens; never null
     * after construction because of the fallback below.
     */
    private ParamsHolder dataProvider;
    /**
     * Package-visible so SelectItemAdapter can log through handler.logger.
     */
    Logger logger;

    /**
     * Delegates with a null holder, which the four-argument constructor replaces with a new
     * ParamsHolder.
     */
    public CardEventHandler(AppContext appContext, Environment environment, Logger logger){
        this(appContext,environment,logger, null);
    }

    public CardEventHandler(AppContext appContext, Environment environment, Logger logger, ParamsHolder holder) {
        this.appContext = appContext;
        this.environment = environment;
        this.logger = logger;
        this.dataProvider = holder;
        if(dataProvider==null) dataProvider = new ParamsHolder();
        // Created with empty text; every branch that shows it sets its text first.
        waitScreen = ComponentFactory.getInstance().createWaitScreen("");
        // The cast throws ClassCastException if the store returns another screen type for
        // "card/pin".
        pinScreen = (CommonDynamicScreen) CommonScreenStore.getScreen("card/pin");
    }

    /**
     * Called from onEvent on SESSION_CLOSED, after showWait(null) and before onComplete runs.
     */
    public abstract void closeSession();

    /**
     * Every listed case except CARD_WRONG runs onComplete as soon as its screen or dialog is
     * shown, without waiting for the user; CARD_WRONG runs it only when its dialog closes. An
     * event with no case only reaches the update at the end, and onComplete is then never run.
     */
    @Override
    public void onEvent(UserInterfaceEvent uie, final Runnable onComplete) {
        logger.info("Event: " + uie);
        switch (uie) {
            case CARD_REQUIRE:
                logger.info(">>>onCardRequire");
                appContext.showWait(null);
                CommonScreen cs = CommonScreenStore.getScreen("card/info");
                // Any action other than Next on this screen makes WaitScreenAdapter cancel the
                // current card module operation.
                cs.setListener(new WaitScreenAdapter());
                try {
                    InfoScreenDescription isd = new InfoScreenDescription("info");
                    isd.setId("card-require");
                    isd.setTitle(LocalizedMessages.get("Provider.card.require.title", environment.getLocale()));
                    isd.setInfo(LocalizedMessages.get("Provider.card.require.text", environment.getLocale()));
                    isd.setImage(LocalizedMessages.get("Provider.card.require.image", environment.getLocale()));
                    isd.setButtons(null);
                    cs.init(isd, InputScreenHelper.createScreenInit(environment, dataProvider.getParams()));
                    appContext.showScreen(new CommonContentScreen(cs));
                } catch (InitException ex) {
                    logger.error(ex, ex);
                }
                PaymentHelper.runIfPresent(onComplete);
                break;
            case TIPS_REQUIRE:
                logger.info(">>>onTipsRequire");
                appContext.showWait(null);
                // Same screen type as CARD_REQUIRE, fetched with the extra "tips" key; unlike
                // CARD_REQUIRE, no title is set.
                cs = CommonScreenStore.getScreen("card/info", "tips");
                cs.setListener(new WaitScreenAdapter());
                try {
                    InfoScreenDescription isd = new InfoScreenDescription("info");
                    isd.setId("card-tips-require");
                    isd.setInfo(LocalizedMessages.get("Provider.card.tips.require.text", environment.getLocale()));
                    isd.setImage(LocalizedMessages.get("Provider.card.tips.require.image", environment.getLocale()));
                    isd.setButtons(null);
                    cs.init(isd, InputScreenHelper.createScreenInit(environment, dataProvider.getParams()));
                    appContext.showScreen(new CommonContentScreen(cs));
                } catch (InitException ex) {
                    logger.error(ex, ex);
                }
                PaymentHelper.runIfPresent(onComplete);
                break;
            case CARD_INSERT_TRY:
                logger.info("Card insert try");
                PaymentHelper.runIfPresent(onComplete);
                break;
            // OK-only info dialog; onComplete runs right away, not on close, unlike CARD_WRONG.
            case PIN_TRY_LEFT_1:
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Info,
                        LocalizedMessages.get("Provider.card.pin-try-left1", environment.getLocale()),
                        10,
                        DC.cases(8),
                        UserCase.Ok);
                appContext.showDialog(dialog);
                logger.info("pin-try-left1");
                PaymentHelper.runIfPresent(onComplete);
                break;
            case PIN_TRY_LEFT_2:
                dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Info,
                        LocalizedMessages.get("Provider.card.pin-try-left2", environment.getLocale()),
                        10,
                        DC.cases(8),
                        UserCase.Ok);
                appContext.showDialog(dialog);
                logger.info("pin-try-left2");
                PaymentHelper.runIfPresent(onComplete);
                break;
            case PIN_REQUIRE:
                logger.info(">>>onPinRequire");
                appContext.showWait(null);
                // The shared PIN screen is given a new WaitScreenAdapter on each PIN request.
                pinScreen.setListener(new WaitScreenAdapter());
                try {
                    ScreenDescription sd = new ScreenDescription("card/pin");
                    // Re-initialized from a fresh "card/pin" description on each request, before
                    // onPinEdit starts sending PIN text into it.
                    pinScreen.init(sd, InputScreenHelper.createScreenInit(environment, dataProvider.getParams()));
                    appContext.showScreen(new CommonContentScreen(pinScreen));
                } catch (InitException ex) {
                    logger.error(ex, ex);
                }
                PaymentHelper.runIfPresent(onComplete);
                break;
            case ONLINE_REQUEST:
                logger.info(">>>onStartNetworkRequest");
                // Text is set before showWait so the shared screen does not show the take-card
                // text left from an earlier TAKE_CARD.
                waitScreen.setText(LocalizedMessages.get("Provider.card.wait", environment.getLocale()));
                appContext.showWait(waitScreen);
                PaymentHelper.runIfPresent(onComplete);
                break;
            case TAKE_CARD:
                // Pauses through ThreadUtil.sleep(100) before the take-card text replaces what the
                // shared wait screen shows.
                ThreadUtil.sleep(100);
                waitScreen.setText(LocalizedMessages.get("Provider.card.take-card", environment.getLocale()));
                appContext.showWait(waitScreen);
                logger.info("Show take card");
                PaymentHelper.runIfPresent(onComplete);
                break;
            // The capture and return cases only call showWait(null), log and complete; no screen
            // or dialog is built.
            case CARD_CAPTURED_BY_HOST:
                appContext.showWait(null);
                logger.info("CARD_CAPTURED_BY_HOST");
                PaymentHelper.runIfPresent(onComplete);
                break;
            case CARD_CAPTURED_BY_TIMEOUT:
                appContext.showWait(null);
                logger.info("CARD_CAPTURED_BY_TIMEOUT");
                PaymentHelper.runIfPresent(onComplete);
                break;
            case CARD_CAPTURE_FAIL:
                appContext.showWait(null);
                logger.info("CARD_CAPTURE_FAIL");
                PaymentHelper.runIfPresent(onComplete);
                break;
            case CARD_RETURNED:
                appContext.showWait(null);
                logger.info("CARD_RETURNED");
                PaymentHelper.runIfPresent(onComplete);
                break;
            case SESSION_CLOSED:
                appContext.showWait(null);
                logger.info("SESSION_CLOSED");
                // closeSession runs before onComplete, so the subclass's session handling finishes
                // before the module is told to go on.
                closeSession();
                PaymentHelper.runIfPresent(onComplete);
                break;
            case CARD_WRONG:
                dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Info,
                        LocalizedMessages.get("Provider.card.wrong-card", environment.getLocale()),
                        10,
                        DC.cases(8),
                        UserCase.Ok);
                // Only in this case does completion wait for the dialog to close, whatever
                // UserCase closes it.
                dialog.addListener(new DialogListener() {
                    @Override
                    public final void dialogClosed(UserCase userCase) {
                        PaymentHelper.runIfPresent(onComplete);
                    }
                });
                appContext.showDialog(dialog);
                logger.info("Wrong card");
                break;

        }
        // Runs after every event, listed or not, including CARD_WRONG before its dialog is closed.
        UserAction.getInstance().update();
    }


    /**
     * The balance screen's BalanceScreenAdapter keeps onComplete, so completion waits for the
     * user's Next on that screen. If building or showing the screen throws, the exception is
     * logged and onComplete is submitted to the cheque context instead.
     */
    @Override
    public void onBalance(final OperationBalanceResult balance, final CardInfo cardInfo, final Runnable onComplete) {
        UserAction.getInstance().update();
        try {
            CommonScreen cs = CommonScreenStore.getScreen("card/deposit");
            cs.setListener(new BalanceScreenAdapter(onComplete, balance, cardInfo));
            ScreenDescription sd = new ScreenDescription();
            // Init data is an empty map: the sums are not put on this screen, but shown or printed
            // later by BalanceDialogListener.
            cs.init(ScreenHelper.processBack(sd, true, true), InputScreenHelper.createScreenInit(environment, Collections.EMPTY_MAP));
            appContext.showWait(null);
            appContext.showScreen(new KeyboardFocusContentScreen(cs));
        } catch (Exception ex) {
            logger.error(ex, ex);
            appContext.getChequeContext().submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    PaymentHelper.runIfPresent(onComplete);
                    return null;
                }
            });
        }
    }

    // Hook for subclasses: receives the entered form data before it is passed to the listener.
    public void onScreenData(Map<String, Object> dataStore) {

    }

    /**
     * Looks up the scenario screen by id for the current locale, rebuilds its buttons from its
     * action map and shows it with an InputFormAdapter. An unknown id, an unknown screen type or
     * any other exception is logged, and listener.onCancel is submitted to the cheque context.
     */
    @Override
    public void onInputForm(String id, Map<String, String> params, final InputFormListener listener) {
        appContext.showWait(null);
        UserAction.getInstance().update();
        logger.info("On input form " + id);
        try {
            AdvancedScreenDescription asd = ScenarioCache.loadScenario(environment.getLocale()).getScreenById(id);
            if (asd == null) {
                throw new InitException("Can't get screen: " + id);
            }
            ScreenDescription sd = asd.getDescription();
            // Buttons come only from the action map: one per action type, titled by the action; a
            // later action of the same type overwrites an earlier one.
            applyButtons(asd.getDescription(), asd.getActionMap());
            CommonScreen screen = CommonScreenStore.getScreen(sd.getType());
            if (screen == null) {
                throw new InitException("Can't get screen type: " + sd.getType());
            }
            // InputFormAdapter sends the data on Next to onScreenData and then to the module
            // listener; on any other action it cancels.
            screen.setListener(new InputFormAdapter(this, listener));
            Map<String, Object> data = new HashMap<String, Object>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The key is passed twice and the value third; e.g. param "phone"->"123" becomes
                // data["phone"] = new InputElement("phone", "phone", "123").
                InputElement ie = new InputElement(entry.getKey(), entry.getKey(), entry.getValue());
                data.put(entry.getKey(), ie);
            }
            screen.init(ScreenHelper.processBack(sd, true, true), InputScreenHelper.createScreenInit(environment, data));
            appContext.showScreen(new KeyboardFocusContentScreen(screen));
        } catch (Exception ex) {
            logger.error(ex, ex);
            appContext.getChequeContext().submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    listener.onCancel();
                    return null;
                }
            });
        }

    }

    @Override
    public void onCashRequire(boolean isEmitent, AccountInfo ai, CashRequireListener cl) {

    }

    /**
     * Builds a screen with one selector field whose entries are the keys of items, each labelled
     * through LocalizedMessages and carrying its key-value pair as custom data. It shows the
     * screen with Next and Exit buttons and a null Prev entry. SelectItemAdapter later turns the
     * chosen key back into its value.
     */
    @Override
    public void onSelectItem(String title, Map<String, Object> items, final SelectItemListener listener) {
        appContext.showWait(null);
        UserAction.getInstance().update();
        logger.info("onSelectItem " + items);
        UniScreenDescription sd = new UniScreenDescription("selector");
        sd.setTitle(LocalizedMessages.get(title, environment.getLocale(), title));
        sd.setDecor("button");
        SelectorField sf = new SelectorField();
        sf.setId("items");
        List<SelectorItem> itemList = new LinkedList<SelectorItem>();
        // Entries follow the iteration order of the caller's map, so a HashMap gives no fixed
        // order on screen while a LinkedHashMap keeps insertion order.
        for (String item : items.keySet()) {
            SelectorItem si = new SelectorItem(LocalizedMessages.get(item, environment.getLocale(), item), item);
            // Each entry keeps its own key-value pair as custom data, for the value lookup
            // SelectItemAdapter does on Next.
            si.setCustomData(Collections.singletonMap(item, items.get(item)));
            itemList.add(si);
        }
        sf.setStore(new StaticStore(itemList));
        // The only field has id "items"; SelectItemAdapter reads the selection from data under
        // this same id.
        sd.setSequence(new FieldSequence(Collections.<ru.torteza.input.model.field.IdentityField>singletonList(sf)));
        sd.setButtons(new HashMap<String, ButtonInit>());
        sd.getButtons().put("Next", new ButtonInit(null));
        sd.getButtons().put("Exit", new ButtonInit(null));
        sd.getButtons().put("Prev", null);
        CommonScreen screen = CommonScreenStore.getScreen(sd.getType());
        if (screen == null) {
            logger.error("Can't get screen type: " + sd.getType());
            appContext.getChequeContext().submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    listener.onCancel();
                    return null;
                }
            });
        }
        ScreenActionHandler cl = new SelectItemAdapter(this, (AppContext) appContext, listener);
        cl.init(environment);
        screen.setListener(cl);
        try {
            // Unlike the other screens, processBack gets false as its last argument here.
            screen.init(ScreenHelper.processBack(sd, true, false), InputScreenHelper.createScreenInit(environment, dataProvider.getParams()));
        } catch (InitException ex) {
            logger.error(ex);
            appContext.getChequeContext().submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    listener.onCancel();
                    return null;
                }
            });
        }
        appContext.showScreen(new KeyboardFocusContentScreen(screen));
    }

    /**
     * Pushes the module's current PIN text into the "pin" field of the shared PIN screen that
     * PIN_REQUIRE shows, without initializing it again.
     */
    @Override
    public void onPinEdit(String pinEdit) {
        UserAction.getInstance().update();
        // The Object cast makes singletonMap produce a Map<String, Object> rather than a
        // Map<String, String>.
        pinScreen.updateData(Collections.singletonMap("pin", (Object)pinEdit));
    }

    /**
     * Picks a Question or Warning dialog by dialogMessage and maps how it closes to the module's
     * listener: Ok gives onResult(1), Cancel gives onResult(0), and any other case calls
     * onTimeout. A dialogMessage that matches neither pair is logged and onResult(-2) is submitted
     * to the cheque context.
     */
    @Override
    public void onDialog(String dialogMessage, String message, Map<String, Object> data,
            final ru.torteza.cards.v2.module.DialogListener listener) {
        logger.info("Dialog=" + dialogMessage + ", message=" + message + ", map=" + data + ", dl=" + listener);
        DialogScreen dialog = null;
        // The text key is ILF plus message; e.g. message "fee" looks up "Module.card.fee".
        String m = LocalizedMessages.get(ILF + message, environment.getLocale());
        if (data != null && !data.isEmpty()) {
            // Placeholders take the values of data in the map's iteration order; e.g. values [100,
            // "EUR"] turn "Fee {0} in {1}" into "Fee 100 in EUR".
            m = MessageFormat.format(m, data.values().toArray());
        }
        // The two question names share one dialog shape, and the two warning names below share
        // another.
        if ("acquireFeeConfirm".equals(dialogMessage) || "dialogQuestion".equals(dialogMessage)) {
            dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                    m,
                    20,
                    DC.cases(2, environment.getLocale()),
                    UserCase.Timeout);
        } else if ("acquireFeeWarning".equals(dialogMessage) || "dialogWarning".equals(dialogMessage)) {
            dialog = ComponentFactory.getInstance().createDialog(DialogType.Warning,
                    m,
                    20,
                    DC.cases(8, environment.getLocale()),
                    UserCase.Timeout);
        }
        if (dialog != null) {
            dialog.addListener(new DialogListener() {
                @Override
                public final void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        listener.onResult(1);
                    } else if (userCase == UserCase.Cancel) {
                        listener.onResult(0);
                    } else {
                        listener.onTimeout();
                    }
                }
            });
            appContext.showDialog(dialog);
        } else {
            logger.error("Dialog " + dialogMessage + " not found.");
            appContext.getChequeContext().submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    // -2 is sent only when no dialog was built for dialogMessage.
                    listener.onResult(-2);
                    return null;
                }
            });
        }
    }

    /**
     * Replaces the description's buttons with one ButtonInit per action, keyed by action type and
     * titled by action title. If a type appears more than once, its last title wins. It returns
     * the same description it changed.
     */
    private static ScreenDescription applyButtons(ScreenDescription sd, ActionMap map) {
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        for (Action a : map.getActions()) {
            buttons.put(a.getType(), new ButtonInit(a.getTitle()));
        }
        sd.setButtons(buttons);
        return sd;
    }

    /**
     * Listener for the card-require, tips and PIN screens. Next only leads to the activity update.
     * Any other action asks the current CardModule session to cancel; a null session is skipped,
     * and cancelListener runs only if getting the session or cancelling throws.
     */
    final class WaitScreenAdapter extends ScreenAdapter {
        private WaitScreenAdapter() {
        }

        @Override
        public final void onAction(String action, Map<String, Object> data, final Runnable cancelListener) {
            logger.info("Action on wait screen: " + action);
            if (!ActionType.isNext(action)) {
                logger.info("Cancel card module operation");
                try {
                    CardModule cm = CardModuleStore.getInstance().getSession();
                    if (cm != null) {
                        cm.cancelOperation();
                    }
                } catch (Exception e) {
                    PaymentHelper.runIfPresent(cancelListener);
                }
                logger.info("Operation canceled");
            }
            UserAction.getInstance().update();
        }
    }

    /**
     * Listener for the balance screen. Next runs the stored onComplete. Edit opens the
     * print-or-show question handled by BalanceDialogListener and runs cancelListener at once. Any
     * other action cancels the card session the same way as WaitScreenAdapter.
     */
    final class BalanceScreenAdapter extends ScreenAdapter {
        private Runnable onComplete;
        private OperationBalanceResult balance;
        private CardInfo cardInfo;

        public BalanceScreenAdapter(Runnable onComplete, OperationBalanceResult balance, CardInfo cardInfo) {
            this.onComplete = onComplete;
            this.balance = balance;
            this.cardInfo = cardInfo;
        }

        @Override
        public final void onAction(String action, Map<String, Object> data, final Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                PaymentHelper.runIfPresent(onComplete);
            } else if (ActionType.isEdit(action)) {
                logger.info("OperationBalanceResult: " + balance);
                logger.info("Show question dialog");
                // Cancel is labelled as print and Ok as show on screen. BalanceDialogListener
                // prints only for Cancel, so any other closing case shows the balance on screen.
                DisplayedUserCase[] du = {
                        new DisplayedUserCase(UserCase.Cancel, LocalizedMessages.get("Provider.card.balance.print", environment.getLocale())),
                        new DisplayedUserCase(UserCase.Ok, LocalizedMessages.get("Provider.card.balance.screen", environment.getLocale()))
                };
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                        LocalizedMessages.get("Provider.card.balance.question", environment.getLocale()),
                        20,
                        du,
                        UserCase.Ok);
                dialog.addListener(new BalanceDialogListener(balance, cardInfo));
                appContext.showDialog(dialog);
                PaymentHelper.runIfPresent(cancelListener);
            } else {
                logger.info("Cancel card module operation");
                try {
                    CardModule cm = CardModuleStore.getInstance().getSession();
                    if (cm != null) {
                        cm.cancelOperation();
                    }
                } catch (Exception e) {
                    PaymentHelper.runIfPresent(cancelListener);
                }
                logger.info("Operation canceled");
            }
        }
    }

    /**
     * Computes own balance, overdraft and total from the balance result. On Cancel it shows a
     * short completion dialog and queues a receipt from card_balance.tpl; on any other case it
     * shows the sums in an info dialog.
     */
    final class BalanceDialogListener implements DialogListener {
        private OperationBalanceResult balance;
        private CardInfo cardInfo;

        public BalanceDialogListener(OperationBalanceResult balance, CardInfo cardInfo) {
            this.balance = balance;
            this.cardInfo = cardInfo;
        }

        @Override
        public final void dialogClosed(UserCase userCase) {
            logger.info("User selected " + userCase);
            // Values are cast to int before formatting; e.g. balance 1500 with an ExceedLimit
            // amount of 500 gives own 1500, lim 500 and total 2000.
            int own = (int) balance.getBalance();
            int lim = 0;
            if (balance.getAdditionalAmounts() != null) {
                for (Amount a : balance.getAdditionalAmounts()) {
                    // If several ExceedLimit amounts are present, the last one wins; with none, or
                    // a null list, lim stays 0.
                    if (a.getAmountType() == AmountType.ExceedLimit) {
                        lim = (int) a.getValue();
                    }
                }
            }
            int total = own + lim;
            if (userCase == UserCase.Cancel) {
                logger.info("Printing card balance");
                CustomData cd = new CustomData();
                Map<String, String> map = new HashMap<String, String>();
                map.put("balance", "" + SumFormatter.format(own));
                map.put("overdraft", "" + SumFormatter.format(lim));
                map.put("total", "" + SumFormatter.format(total));
                map.put("currency", balance.getCurrency().getDigitCode() + "");
                map.put("pan", cardInfo.getPan());
                // These fields are joined with "" + value, so a null value becomes the text "null"
                // in the receipt data.
                map.put("auth", balance.getAuthIdentResponse() + "");
                map.put("merchant", balance.getMerchant() + "");
                map.put("terminal", balance.getTerminal() + "");
                map.put("rrn", balance.getRrn() + "");
                map.put("stan", balance.getStan() + "");
                AccountInfo accountInfo = cardInfo.getAccountInfo();
                // The account key is left out of the receipt data when the card has no account
                // info.
                if (accountInfo != null) {
                    map.put("account", accountInfo.getNumber());
                }
                cd.setData(map);
                cd.setTemplate("card_balance.tpl");

                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                        LocalizedMessages.get("Provider.card.balance.complete", environment.getLocale()),
                        5,
                        DC.cases(8, environment.getLocale()),
                        UserCase.Ok);
                // The completion dialog is shown before the receipt data is queued for printing.
                appContext.showDialog(dialog);
                appContext.getPrinterQueue().enqueueCustomData(cd);
            } else {
                logger.info("Show dialog with card balance");
                // The currency name is looked up by a key built from the numeric code; e.g. code
                // 643 reads "Provider.card.balance.currency.code.643".
                String curr = LocalizedMessages.get("Provider.card.balance.currency.code." + balance.getCurrency().getDigitCode(), environment.getLocale());
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                        MessageFormat.format(
                                LocalizedMessages.get("Provider.card.balance.text", environment.getLocale()),
                                SumFormatter.format(own),
                                SumFormatter.format(lim),
                                SumFormatter.format(total),
                                curr),
                        20,
                        DC.cases(8, environment.getLocale()),
                        UserCase.Ok);
                appContext.showDialog(dialog);
            }
        }
    }


    /**
     * Key prefix for the onDialog message lookup.
     */
    final String ILF = "Module.card.";

}
