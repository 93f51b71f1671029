/*
 * Runs a bank-card payment for the current session pack, from opening or reusing the card module
 * session through purchase and hand-off to processing. runPayment picks the operation sum from the
 * pack or asks for it on a numeric screen. showSumConfirm can show the sum with commission first,
 * and processPayment then skips the card when the pack's keeper already covers the charge.
 * Otherwise the card is read, checked against the service's payment sources and charged, and
 * CardResultListener records the result in the pack. Most exits set a pending action on
 * ReversalListener and close the card session; its closeSession callback then runs that action.
 * incomeSum, outcomeSum, financeOperation and operationRunning are shared state between the
 * screens and the card callbacks.
 */
package ru.torteza.module.e;

import ru.torteza.module.payment.BasePaymentModule;
import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.action.ContextAction;
import ru.torteza.action.RestoreAction;
import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.TerminalStateRegistry;
import ru.torteza.application.KeyboardAdapter2;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.Currency;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleCardDataListener;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hdw.dev.keyboard.KeyboardDevice;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.field.text.VoidFormatter;
import ru.torteza.input.model.field.text.VoidModificator;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.io.util.ByteUtils;
import ru.torteza.module.PackPayments;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.card.CardConfirmHelper;
import ru.torteza.module.card.CardDialogCloseListener;
import ru.torteza.module.card.CardEventHandler;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.operation.CashlessData;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionStep;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;

public class CardPaymentModule extends BasePaymentModule {
    /**
     * Used both as the numeric field id and as the key in inputData; NumericScreenListener reads
     * the entered value back under the same key.
     */
    private static final String SUM_FIELD = "sum";

    /**
     * Static so that the static putPurchaseResult can log through the same "pay" logger.
     */
    static final Logger LOG = Logger.getLogger("pay");
    /**
     * One wait screen reused for every showWait call; runPayment resets its text to the
     * environment's locale.
     */
    private final WaitScreen waitScreen = ComponentFactory.getInstance().createWaitScreen("");
    /**
     * Set in runPayment from CardModuleStore. It stays null when opening fails or a reversal is
     * needed, and the payment is then ended before any card call.
     */
    private CardModule cardModule;
    /**
     * The amount charged, including commission, from CommissionCalculator; incomeSum minus
     * outcomeSum is the commission passed to FinanceOperation and SumResult.
     */
    private Sum incomeSum;
    /**
     * The operation amount without commission, written to the payment as sumOut.
     */
    private Sum outcomeSum;
    /**
     * Prefilled values for the numeric screen; on Next it is replaced by the screen's data, so
     * coming back shows the last entry.
     */
    private Map<String, Object> inputData;
    /**
     * Created anew on each runPayment, so a pending action never carries over from an earlier run.
     */
    private ReversalListener reversalListener;
    /**
     * True from the start of a purchase until a result or error callback; finishOperation asks the
     * card module to cancel only while it is set.
     */
    private volatile boolean operationRunning;
    /**
     * Kept so PaymentIntent can re-enter the payment module with the same sum screen.
     */
    private CommonSumScreen sumScreen;
    /**
     * True when CardModuleStore already held a session; processPayment then skips the confirm
     * screen and reads the card at once.
     */
    private boolean storedOperation;
    /**
     * Kept so the wrong-PIN dialog can resend the same operation.
     */
    private FinanceOperation financeOperation;

    public CardPaymentModule(AppContext context) {
        super(context);
    }

    @Override
    protected void runPayment(Environment environment, CommonSumScreen sumScreen, KeeperListener externalObserver) {
        Pack pack = Session.getInstance().getPack();
        // Marks the pack being paid as the session's correct pack before any screen is shown.
        Session.getInstance().setCorrectPack(pack);
        this.environment = environment;
        this.sumScreen = sumScreen;
        // The pending action starts empty, so a session close before any setPendingAction falls
        // back to a ContextAction.
        reversalListener = new ReversalListener(context, environment, LOG);
        // создаем или переоткрываем сессию с платежным модулем

        storedOperation = false;
        // The wait screen covers session setup; the finally block hides it on every path,
        // including the early return below.
        waitScreen.setText(LocalizedMessages.get("Dialog.wait", environment.getLocale()));
        context.showWait(waitScreen);
        try {
            CardModuleStore cmStore = CardModuleStore.getInstance();
            cmStore.updateTerminalAddress(environment.getPoint());
            cardModule = cmStore.getSession();
            // A reused session gets this run's listener bound to it; otherwise a new session is
            // opened with the listener attached.
            if (cardModule != null) {
                cmStore.setUserInterfaceListener(reversalListener);
                storedOperation = true;
            } else {
                cardModule = cmStore.openSession(reversalListener);
            }

            // If the store reports that a reversal is due, no payment is made: the problem is
            // reported, a ContextAction is left pending and the session is closed with reversSave
            // false.
            if (cmStore.isNeedReverse()) {
                cardModule = null;
                ProblemNotifier.notifyProblem(pack.getService().getId() + "->Need revers");
                reversalListener.setPendingAction(new ContextAction(context));
                finishOperation(false);
                return;
            }

        } catch (Exception e) {
            // Any failure while getting the session leaves cardModule null, which the check below
            // treats as an error.
            LOG.error(e, e);
            cardModule = null;
        } finally {
            context.showWait(null);
        }
        Sum opr = pack.getOperationSum();
        LOG.info("Sum purchase: " + opr);
        // A missing session or a negative basic sum cancels with a ContextAction pending. A null
        // sum passes this check and is handled below.
        if (cardModule == null || (opr != null && opr.getBasicSum() < 0)) {
            ProblemNotifier.notifyProblem(pack.getService().getId() + "->TransactionSumError: " + opr);
            reversalListener.setPendingAction(new ContextAction(context));
            cancel(null);
            return;
        }
        // For a group pack whose commission is not divided per payment, the whole group is charged
        // as one total sum.
        List<Sum> packSums = PackPayments.getOperationSums(pack);
        Sum oprSums = null;
        if (packSums != null && !pack.getService().isGroupPaymentDividedCommission()) {
            oprSums = PackPayments.totalOperationSum(pack);
        }
        // The numeric screen opens only when the pack has no operation sum and no group total.
        // Example: opr null, packSums non-null and a divided-commission service gives oprSums
        // null, so the user enters the sum.
        if ((opr == null || opr.isEmpty()) && (packSums == null || oprSums == null)) {
            LOG.info("Purchase sum is not set, open numeric screen");
            inputData = new HashMap<String, Object>();
            Sum recommendedSum = Session.getInstance().getPack().getRecommendedSum();
            LOG.info("Recommended sum: " + recommendedSum);
            if (recommendedSum != null) {
                // The prefill uses integer division of the basic sum, so a recommended basic sum
                // of 12345 appears as "123" and the remainder is dropped.
                inputData.put(SUM_FIELD, new InputElement(SUM_FIELD, SUM_FIELD, Integer.toString(recommendedSum.getBasicSum() / 100)));
            }
            showNumericScreen();
        } else {
            // An undivided group uses its total; every other case uses the pack's own operation
            // sum.
            if (packSums != null && !pack.getService().isGroupPaymentDividedCommission()) {
                LOG.info("Set operation sum: " + oprSums);
                showSumConfirm(oprSums);
            } else {
                LOG.info("Set operation sum: " + opr);
                showSumConfirm(opr);
            }
        }
    }

    @Override
    public void cancel(Action2 intent) {
        // When the session was not reopened, the session is closed here and the pending action on
        // reversalListener decides what follows. When it was reopened, the session stays open and
        // the intent, or a ContextAction if none is given, runs at once.
        if (!CardModuleStore.getInstance().isReopened()) {
            finishOperation(true);
        } else {
            if (intent == null) {
                intent = new ContextAction(context);
            }
            intent.execute();
        }
    }

    /**
     * reversSave goes straight to closeSessionQuietly. The running operation is cancelled first;
     * an IllegalStateException from that is ignored so the close still happens, and any other
     * exception here is swallowed.
     */
    private void finishOperation(boolean reversSave) {
        try {
            CardModuleStore cmStore = CardModuleStore.getInstance();
            if (cmStore.getSession() != null) {
                try {
                    if (operationRunning) {
                        cardModule.cancelOperation();
                    }
                } catch (IllegalStateException e) {
                }

                cmStore.closeSessionQuietly(reversSave);
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Registers the screen's keyboard handler and listener, then builds the sum field for the
     * pack's service and prefills it from inputData. On InitException the payment is cancelled.
     */
    private void showNumericScreen() {
        try {
            CommonScreen cs = CommonScreenStore.getScreen("digital");
            KeyboardDevice.getInstance().addListener(new KeyboardAdapter2(cs.getKeyboardListener()));
            cs.setListener(new NumericScreenListener());
            Pack pack = Session.getInstance().getPack();
            cs.init(createSumScreen(environment.getLocale(), pack.getService()), InputScreenHelper.createScreenInit(environment, inputData));
            context.showScreen(new KeyboardFocusContentScreen(cs));
        } catch (InitException ex) {
            cancel(null);
            LOG.info(ex, ex);
        }
    }

    private void showSumConfirm(Sum opr) {
        // With the property off (the default), no confirm screen appears and the sum goes straight
        // to processPayment.
        if (AppDefaults.getInstance().getBooleanProperty("Module.payment.card.show-sum-confirm", false)) {
            try {
                Pack pack = Session.getInstance().getPack();
                SumScreenDescription sd = createConfirmScreen(environment.getLocale());
                CommonScreen cs = CommonScreenStore.getSumScreen(sd, environment.getMenuItem(), "cards-sum-confirm", true);
                KeyboardDevice.getInstance().addListener(new KeyboardAdapter2(cs.getKeyboardListener()));
                // Works on a copy of the first payment's data, so the display-only #income,
                // #outcome and #comm keys do not reach the payment itself.
                HashMap<String, Object> d = new HashMap<String, Object>(pack.getPayments().get(0).getData());
                List<Sum> packSums = PackPayments.getOperationSums(pack);
                // A divided-commission group with no single sum gets commission per payment sum,
                // the minimum applied per list. Every other case rates opr alone. Both use the
                // BANKCARD source, because the card type is not known yet.
                if (pack.getService().isGroupPaymentDividedCommission() && packSums != null && (opr == null || opr.isEmpty())) {
                    incomeSum = CommissionCalculator.calcListMinCommission(
                            packSums,
                            pack.getCommission(),
                            pack.getService().getCommission(),
                            pack.getService().getMinComm(),
                            this.environment.getDateOfStartPayment(),
                            "BANKCARD", environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
                } else {
                    incomeSum = CommissionCalculator.calcRatedCommission(
                            opr,
                            1.0,
                            pack.getCommission(),
                            pack.getService().getMinComm(),
                            pack.getService().getCommission(),
                            this.environment.getDateOfStartPayment(),
                            "BANKCARD", environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
                }

                LOG.info("Sum income: " + incomeSum);
                Sum comm = incomeSum.sub(opr);
                Sum sumIncome1 = incomeSum;

                // If the BANKCARD and BANKCARD_OTHER steps differ in either commission, the real
                // charge depends on the card still to be read. The screen then shows only the
                // operation sum and no commission.
                if (!stepsMatch(pack.getCommission()) || !stepsMatch(pack.getService().getCommission())) {
                    LOG.info(">>> steps is not equals");

                    sumIncome1 = new Sum(opr);
                    comm = null;
                }

                LOG.info(">>> sumIncome1=" + sumIncome1);
                LOG.info(">>> opr=" + opr);
                LOG.info(">>> comm=" + comm);
                d.put("#income", sumIncome1);
                d.put("#outcome", opr);
                d.put("#comm", comm);
                // The listener carries opr so that Next continues with exactly the sum shown.
                cs.setListener(new SumScreenListener(opr));
                cs.init(sd, InputScreenHelper.createScreenInit(environment, d));
                context.showScreen(new KeyboardFocusContentScreen(cs));
            } catch (InitException ex) {
                cancel(null);
                LOG.info(ex, ex);
            }
        } else {
            processPayment(opr);
        }
    }

    /**
     * Reads a property of the current pack's service; the merchant-id lookup below shows it can be
     * null and falls back to vendor.
     */
    private static String getServiceProperty(String key) {
        return Session.getInstance().getPack().getService().getProperties().get(key);
    }

    /**
     * Asynchronous: the purchase starts from the callback only if the card's source is allowed. A
     * card-read error shows the card error dialog.
     */
    private void requestCardData(final Sum sum) {
        cardModule.getCardData(new CardModuleCardDataListener() {
            @Override
            public void onCardData(CardData cd) {
                Service service = Session.getInstance().getPack().getService();
                List<String> paymentSources = service.getPaymentSources();
                LOG.info("Payment sources: " + service.getPaymentSources());
                LOG.info("Is IIN card: " + cd.isIinCard());

                // IIN cards need BANKCARD in the service's sources and other cards need
                // BANKCARD_OTHER; a null list allows both. Example: sources [BANKCARD] with a
                // non-IIN card shows the error dialog.
                if ((!cd.isIinCard() && (paymentSources == null || paymentSources.contains("BANKCARD_OTHER")))
                        || (cd.isIinCard() && (paymentSources == null || paymentSources.contains("BANKCARD")))) {
                    startCardPurchase(sum, cd);
                } else {
                    showCardError();
                }
            }

            @Override
            public void onError(CardModuleError cme, String string) {
                showCardError();
            }
        });
    }

    private void startCardPurchase(Sum opr, CardData cd) {
        Pack pack = Session.getInstance().getPack();
        // From here on the pack's sum is marked fixed.
        pack.setFixedSum(true);
        List<Sum> packSums = PackPayments.getOperationSums(pack);
        // Commission is worked out again with the source of the card actually read, so the charge
        // can differ from the BANKCARD figure on the confirm screen.
        if (pack.getService().isGroupPaymentDividedCommission() && packSums != null && (opr == null || opr.isEmpty())) {

            incomeSum = CommissionCalculator.calcListMinCommission(
                    packSums,
                    pack.getCommission(),
                    pack.getService().getCommission(),
                    pack.getService().getMinComm(),
                    this.environment.getDateOfStartPayment(),
                    cd.isIinCard() ? "BANKCARD" : "BANKCARD_OTHER", environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
        } else {
            // A null sum from a stored-session path falls back to the pack's total operation sum.
            if (opr == null) {
                opr = PackPayments.totalOperationSum(pack);
            }
            incomeSum = CommissionCalculator.calcRatedCommission(
                    opr,
                    1.0,
                    pack.getCommission(),
                    pack.getService().getMinComm(),
                    pack.getService().getCommission(),
                    this.environment.getDateOfStartPayment(),
                    cd.isIinCard() ? "BANKCARD" : "BANKCARD_OTHER", environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
        }
        LOG.info("Start card operation, sum outcome=" + opr);
        outcomeSum = opr;
        LOG.info("Sum income: " + incomeSum);

        // The operation receives the charged amount and the commission as basic sums. Example:
        // income 10500 and outcome 10000 send 10500 and 500. The merchant id comes from
        // "merchant-id", or from "vendor" when that property is absent.
        financeOperation = new FinanceOperation(
                StoreHelper.convertDep(PackPayments.getFirstPaymentData(Session.getInstance().getPack())),
                incomeSum.getBasicSum(),
                incomeSum.sub(outcomeSum).getBasicSum(),
                null,
                getServiceProperty("mcc"),
                getServiceProperty("merchant-id") == null ? getServiceProperty("vendor") : getServiceProperty("merchant-id")
        );

        // Set before the purchase so a cancel during the card dialogue calls cancelOperation.
        operationRunning = true;
        // With card.payment.fake on, no purchase is sent: the card is read again, any card data
        // ends in the error dialog, and a user cancel shows the cancel dialog.
        if (AppDefaults.getInstance().getBooleanProperty("card.payment.fake", false)) {
            cardModule.getCardData(new CardModuleCardDataListener() {
                @Override
                public void onCardData(CardData cd) {
                    showCardError();
                }

                @Override
                public void onError(CardModuleError cme, String string) {
                    if (cme == CardModuleError.ERROR_USER_CANCEL) {
                        LOG.info("Operation canceled by user, show dialog");
                        context.showWait(null);
                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                DialogType.Error,
                                LocalizedMessages.get("Provider.card.error1", environment.getLocale()), 20,
                                DC.cases(8),
                                UserCase.Ok);
                        dialog.addListener(new CardDialogCloseListener(context));
                        context.showDialog(dialog);
                    } else {
                        showCardError();
                    }
                }
            });
        } else {
            // The result arrives asynchronously in CardResultListener.
            cardModule.purchase(financeOperation, new CardResultListener());
        }
        LOG.info("Done");
    }

    /**
     * Chooses between two dialogs from two bit tests. If bit 1 of the service's schema flags is
     * set and bit 0x20 of the terminal state flags is clear, a question dialog is closed by
     * CashDialogListener. Otherwise an error dialog is closed by CardDialogCloseListener.
     */
    private void showCardError() {
        context.showWait(null);
        Service service = Session.getInstance().getPack().getService();
        boolean cashinError = (TerminalStateRegistry.getState().getFlags() & 0x20) > 0;
        DialogScreen dialog;
        if ((service.getPaymentSchemaFlags() & 1) > 0 && !cashinError) {
            dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Question,
                    LocalizedMessages.get("Provider.card.error2.tocash", environment.getLocale()), 20,
                    DC.cases(24),
                    UserCase.Cancel);
            dialog.addListener(new CashDialogListener(context));
        } else {
            dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Error,
                    LocalizedMessages.get("Provider.card.error2", environment.getLocale()), 20,
                    DC.cases(8),
                    UserCase.Ok);
            dialog.addListener(new CardDialogCloseListener(context));
        }
        context.showDialog(dialog);
    }

    private void processPayment(Sum opr) {
        Pack pack = Session.getInstance().getPack();
        // Commission is worked out only when the pack already has a keeper, using the same split
        // as showSumConfirm.
        if (pack.getKeeper() != null) {
            LOG.info("Current keeper: " + pack.getKeeper() + " sum-oper: " + opr + ".");
            List<Sum> packSums = PackPayments.getOperationSums(pack);
            if (pack.getService().isGroupPaymentDividedCommission() && packSums != null && (opr == null || opr.isEmpty())) {
                incomeSum = CommissionCalculator.calcListMinCommission(
                        packSums,
                        pack.getCommission(),
                        pack.getService().getCommission(),
                        pack.getService().getMinComm(),
                        this.environment.getDateOfStartPayment(),
                        "BANKCARD", environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
            } else {
                incomeSum = CommissionCalculator.calcRatedCommission(
                        opr,
                        1.0,
                        pack.getCommission(),
                        pack.getService().getMinComm(),
                        pack.getService().getCommission(),
                        this.environment.getDateOfStartPayment(),
                        "BANKCARD", environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
            }
            LOG.info("Sum income: " + incomeSum);
            // With no single sum, a group pack's outcome is its total operation sum.
            outcomeSum = (opr == null || opr.isEmpty()) && packSums != null ? PackPayments.totalOperationSum(pack) : opr;
        }
        // If the money already in the keeper covers the charge, the card is skipped. Example:
        // keeper 150 and income 120 give sumOut equal to the outcome and a change of 30 in the
        // SumResult.
        if (pack.getKeeper() != null && pack.getKeeper().getSum().compareTo(incomeSum) >= 0) {
            LOG.info("Sum income: " + incomeSum + ".No need card trans.");
            Keeper keeper = pack.getKeeper();
            Payment p = pack.getPayments().get(0);
            p.setSumOut(outcomeSum);
            pack.setSumResult(new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), outcomeSum, outcomeSum, incomeSum.sub(outcomeSum), keeper.getSum().sub(incomeSum), pack.getProviderFee(), null));
            pack.setKeeper(keeper);

            // Opens the processing module once the session close runs the pending action.
            Action2 i = new Action2() {

                @Override
                public int getType() {
                    return 1;
                }

                @Override
                public void execute() {
                    environment.getProcessingModule().open(environment);
                }
            };
            this.reversalListener.setPendingAction(i);
            // reversSave is true on this path, as it is after a successful purchase.
            CardModuleStore.getInstance().closeSessionQuietly(true);
        } else {
            // A reused session reads the card directly; a new one shows the confirm screen first.
            if (this.storedOperation) {
                context.showWait(waitScreen);
                requestCardData(opr);
            } else {
                CardConfirmHelper.showConfirmScreen(environment, context, new ConfirmScreenListener(opr), LOG);
            }
        }
    }

    /**
     * Handles the card confirm screen: Exit cancels back to the context, Next reads the card, and
     * Prev goes back a step.
     */
    final class ConfirmScreenListener extends ScreenAdapter {

        private final Sum opr;

        public ConfirmScreenListener(Sum opr) {
            this.opr = opr;
        }

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            LOG.info("Action on confirm input screen: " + action);
            if (ActionType.isExit(action)) {
                reversalListener.setPendingAction(new ContextAction(context));
                cancel(null);
            } else if (ActionType.isNext(action)) {
                context.showWait(waitScreen);
                requestCardData(opr);
            } else if (ActionType.isPrev(action)) {
                // With no preset pack sum, Prev returns to whichever sum screen showed it, chosen
                // by the same property as showSumConfirm. With a preset sum it goes back to the
                // input module through RestoreAction.
                Sum os = Session.getInstance().getPack().getOperationSum();
                if (os == null || os.isEmpty()) {
                    if (AppDefaults.getInstance().getBooleanProperty("Module.payment.card.show-sum-confirm", false)) {
                        showSumConfirm(opr);
                    } else {
                        showNumericScreen();
                    }
                } else {
                    reversalListener.setPendingAction(new RestoreAction(environment.getInputModule()));
                    cancel(null);
                }
            }
        }
    }

    /**
     * Handles the sum confirm screen shown by showSumConfirm; Next continues with the sum it was
     * built for.
     */
    final class SumScreenListener extends ScreenAdapter {

        private final Sum opr;

        public SumScreenListener(Sum opr) {
            this.opr = opr;
        }

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            LOG.info("Action on sum input screen: " + action);
            if (ActionType.isExit(action)) {
                // No pending action is set here, so closeSession falls back to a ContextAction.
                cancel(null);
            } else if (ActionType.isNext(action)) {
                processPayment(opr);
            } else if (ActionType.isPrev(action)) {
                Sum os = Session.getInstance().getPack().getOperationSum();
                if (os == null || os.isEmpty()) {
                    showNumericScreen();
                } else {
                    reversalListener.setPendingAction(new RestoreAction(environment.getInputModule()));
                    cancel(null);
                }
            }
        }
    }

    /**
     * Handles the numeric sum entry screen; actions other than Exit, Next and Prev are ignored.
     */
    final class NumericScreenListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            LOG.info("Action on sum input screen: " + action);
            Action2 c;
            if (ActionType.isExit(action)) {
                c = new ContextAction(context);
                reversalListener.setPendingAction(c);
            } else if (ActionType.isNext(action)) {
                // The entered data is kept so that a later return to this screen shows it again.
                inputData = data;
                // The field text is parsed as a double; the range validator on the field has
                // already checked it.
                showSumConfirm(new Sum(Double.parseDouble(((InputElement) data.get(SUM_FIELD)).getValue())));
                return;
            } else if (ActionType.isPrev(action)) {
                c = new RestoreAction(environment.getInputModule());
                // The pending action is set only when the session was not reopened, because in the
                // reopened case cancel runs c itself.
                if (!CardModuleStore.getInstance().isReopened()) {
                    reversalListener.setPendingAction(c);
                }
            } else {
                return;
            }
            // Exit and Prev both end here: cancel either closes the session, so the pending c
            // runs, or runs c directly.
            cancel(c);
        }
    }

    /**
     * Writes what the card reported into a payment's data when the purchase failed but card info
     * is present. The terminal id falls back to the point id when the card gives an empty one.
     */
    protected final void putCardInfo(Map<String, Object> data, CardInfo ci, Locale locale) {
        InputElement cashless = new InputElement("is-cashless", LocalizedMessages.get("Module.card.cashless", locale, "Безналичная оплата "), "true");
        InputElement pan = new InputElement("account-client", LocalizedMessages.get("Module.card.pan", locale, "PAN"), ci.getPan());
        InputElement hash = new InputElement("hash-pan", LocalizedMessages.get("Module.card.hash", locale, "hash-pan"), ByteUtils.bytesToHex(ci.getPanHash().getSha1()));
        InputElement curr = new InputElement("curr", "", "810");
        String terminalId = ci.getTerminal().isEmpty() ? String.valueOf(environment.getPoint().getId()) : ci.getTerminal();
        InputElement terminal = new InputElement("terminal", LocalizedMessages.get("Module.card.cardinfo.terminal", locale), terminalId);
        data.put("is-cashless", cashless);
        data.put("account-client", pan);
        data.put("hash-pan", hash);
        data.put("terminal", terminal);
        data.put("curr", curr);
    }

    /**
     * Writes the purchase result and card details into one payment's data; it is called once per
     * payment of the pack. auth and rrn are added only when present.
     */
    public static void putPurchaseResult(Map<String, Object> data, OperationResult t, CardInfo ci, Locale locale) {
        LOG.info("OperationPurchaseResult: " + t);
        if (t.getAuthIdentResponse() != null) {
            data.put("auth", new InputElement("auth", LocalizedMessages.get("Module.card.cardinfo.auth", locale), t.getAuthIdentResponse()));
        }
        if (t.getRrn() != null) {
            data.put("rrn", new InputElement("rrn", LocalizedMessages.get("Module.card.cardinfo.rrn", locale), t.getRrn()));
        }
        Currency currency = t.getCurrency();
        // The currency label is looked up by digit code and falls back to the code itself. Without
        // a currency, the fixed value "810" is used.
        InputElement curr = currency != null ?
                new InputElement("curr", LocalizedMessages.get("Module.card.account.currency", locale),
                        LocalizedMessages.get("Module.card.currency.code." + t.getCurrency().getDigitCode(), locale,
                                t.getCurrency() == null ? "" : t.getCurrency().getDigitCode()))
                : new InputElement("curr", "", "810");
        InputElement merchant = new InputElement("merchant", LocalizedMessages.get("Module.card.cardinfo.merchant", locale), t.getMerchant());
        InputElement stan = new InputElement("stan", LocalizedMessages.get("Module.card.cardinfo.stan", locale), t.getStan());
        InputElement terminal = new InputElement("terminal", LocalizedMessages.get("Module.card.cardinfo.terminal", locale), t.getTerminal());
        InputElement cashless = new InputElement("is-cashless", LocalizedMessages.get("Module.card.cashless", locale, "Безналичная оплата "), "true");
        InputElement pan = new InputElement("account-client", LocalizedMessages.get("Module.card.pan", locale, "PAN"), ci.getPan());
        InputElement hash = new InputElement("hash-pan", LocalizedMessages.get("Module.card.hash", locale, "hash-pan"), ByteUtils.bytesToHex(ci.getPanHash().getSha1()));
        data.put("curr", curr);
        data.put("merchant", merchant);
        data.put("stan", stan);
        data.put("terminal", terminal);
        data.put("is-cashless", cashless);
        data.put("account-client", pan);
        data.put("hash-pan", hash);

        // Additional data is written after the fixed keys, so an additional entry with a key such
        // as "rrn" replaces the value set above.
        Map<String, String> additionalData = t.getAdditionalData();
        if (additionalData != null) {
            for (String key : additionalData.keySet()) {
                InputElement ie = new InputElement(key, key, additionalData.get(key));
                data.put(key, ie);
            }
            // A card commission is also stored under "cardCommission" with a localized label,
            // beside its raw copy under "CardCommission".
            String commission = additionalData.get("CardCommission");
            if (commission != null) {
                InputElement comm = new InputElement("CardCommission", LocalizedMessages.get("Module.card.commission", locale, "Cписано за обслуживание по карте: "), commission);
                data.put("cardCommission", comm);
            }
        }
    }

    /**
     * The field accepts up to five integer digits and two decimals, with '.' as the decimal key.
     * The allowed range comes from the service.
     */
    private static ScreenDescription createSumScreen(Locale locale, Service service) {
        ScreenDescription sd = new ScreenDescription("digital");
        sd.setTitle(LocalizedMessages.get("Module.payment.card.set-sum.title", locale));
        sd.setDecor(AppDefaults.getInstance().getProperty("Module.payment.card.sum-set.screen.decor", "commission"));
        sd.setButtons(null);
        NumericField nf = new NumericField();
        nf.setId(SUM_FIELD);
        nf.setUnitCount(5);
        nf.setDecimalCount(2);
        nf.setKeyboard(new Keyboard(KeyboardType.Digital, Character.valueOf('.')));
        nf.setFlags(2);
        nf.setFilter(new VoidFilter());
        nf.setDataFormatter(new VoidFormatter());
        nf.setModificator(new VoidModificator());
        // Both bounds default to 1 when the service gives none. A limit with payment schema 2
        // overrides the service min and max, and the last such limit wins.
        double max = 1, min = 1;
        if (service != null) {
            if (service.getMaxSum() != null)
                max = service.getMaxSum().getSum();
            if (service.getMinSum() != null)
                min = service.getMinSum().getSum();
            if (service.getLimits() != null)
                for (ServiceLimit limit : service.getLimits()) {
                    ServiceLimit ls = limit;
                    if (ls.getPaymentSchema() == 2) {
                        max = ls.getMaxSum().getSum();
                        min = ls.getMinSum().getSum();
                    }
                }
        }
        // Example: service min 10 and max 15000 plus a schema-2 limit of 100 to 5000 gives a range
        // of 100 to 5000. The help text shows the same two numbers.
        nf.setValidator(new NumericRangeValidator(Arrays.asList(new Range((float) min, (float) max))));
        nf.setTitle(LocalizedMessages.get("Module.payment.card.set-sum.message", locale));
        nf.setHelp(MessageFormat.format(LocalizedMessages.get("Module.payment.card.set-sum.help", locale),
                new Object[]{Double.valueOf(min), Double.valueOf(max)}));

        sd.setSequence(new FieldSequence(Arrays.asList((IdentityField) nf)));
        return sd;
    }

    /**
     * Its type matches the screen id that showSumConfirm passes to CommonScreenStore.getSumScreen.
     */
    private static SumScreenDescription createConfirmScreen(Locale locale) {
        SumScreenDescription sd = new SumScreenDescription();
        sd.setType("cards-sum-confirm");
        sd.setTitle(LocalizedMessages.get("Module.payment.card.confirm-sum.title", locale));
        sd.setDecor(AppDefaults.getInstance().getProperty("Module.payment.card.confirm-sum.screen.decor", "commission"));
        sd.setButtons(null);
        return sd;
    }

    final class CardResultListener implements CardModuleResultListener {

        /**
         * Only purchases are sent with this listener, so the result is cast to a purchase result.
         */
        @Override
        public void onResult(OperationResult t, CardInfo ci) {
            addCreditOnSuccess((OperationPurchaseResult) t, ci);
        }

        private void addCreditOnSuccess(OperationPurchaseResult t, CardInfo ci) {
            // Clears the running flag first, so a later cancel no longer calls cancelOperation on
            // a finished operation.
            operationRunning = false;
            UserAction.getInstance().update();
            LOG.info(">>>onSuccess");
            context.showWait(null);
            //пополняем кейпер
            Keeper keeper = new Keeper();
            Pack pack = Session.getInstance().getPack();
            if (pack.getKeeper() != null) {
                keeper = pack.getKeeper();
            }
            // The charged amount goes into the keeper, a new one if the pack had none, and into
            // the current Z-report snapshot as cashless.
            keeper.addPayback(incomeSum, false);

            ServiceZReportStorage.getInstance().getCurrentSnapshot().addZCashlessSum(incomeSum);
            // Change is the keeper total minus the charge; the commission is income minus outcome.
            SumResult sr = new SumResult(keeper.getCashSum(), keeper.getCashlessSum(), outcomeSum, outcomeSum, incomeSum.sub(outcomeSum), keeper.getSum().sub(incomeSum), pack.getProviderFee(), null);
            pack.setSumResult(sr);
            // Multi-payment packs have the result spread over their payments, and each payment
            // gets the card details; a single payment just takes the outcome as sumOut.
            if (pack.getPayments().size() > 1) {
                LOG.info("Processing multi operation pack (card)");
                PackPayments.distributeSum(pack, sr);
                for (Payment payment : pack.getPayments()) {
                    CardPaymentModule.putPurchaseResult(payment.getData(), t, ci, environment.getLocale());
                }
            } else {
                LOG.info("Processing single operation pack (card)");
                Payment p = pack.getPayments().get(0);
                p.setSumOut(outcomeSum);
                CardPaymentModule.putPurchaseResult(p.getData(), t, ci, environment.getLocale());
            }
            pack.setKeeper(keeper);
            // Payment tool 2 for IIN cards and 3 for others.
            pack.setPaymentTool(ci.isIinCard() ? 2 : 3);
            CashlessData cashlessData = new CashlessData(ci.getPan(), ci.getCardholderName() == null ? "-" : ci.getCardholderName(), Integer.toString(environment.getPoint().getId()),
                    "", "", "", t.getRrn(), t.getAuthIdentResponse());
            // NoSuchMethodError is caught so that a card library without the raw cheque accessors
            // only logs and the payment continues.
            try {
                cashlessData.setRawCheque(ci.getRawCheque());
            } catch (NoSuchMethodError nme) {
                LOG.info("There is no bankcard raw cheque.");
            }
            pack.setCashlessData(cashlessData);

            // With card revert enabled, the processing module is opened through the cheque context
            // and the session is left open. Otherwise opening it waits for the session close,
            // saved with reversSave true.
            if (PaymentHelper.isRevertCardEnabled()) {
                context.getChequeContext().submit(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        environment.getProcessingModule().open(environment);
                        return null;
                    }
                });
            } else {
                Action2 i = new Action2() {

                    @Override
                    public int getType() {
                        return 1;
                    }

                    @Override
                    public void execute() {
                        environment.getProcessingModule().open(environment);
                    }
                };

                reversalListener.setPendingAction(i);
                CardModuleStore.getInstance().closeSessionQuietly(true);
            }
        }

        @Override
        public void onError(CardModuleError error, String msg, CardInfo info) {
            // Any error ends the running operation; card info, if present, is still stored on the
            // first payment with empty rrn and auth.
            operationRunning = false;
            LOG.info(">>>onError " + error + ", " + msg + " CardInfo: " + info);
            if (info != null) {
                Pack pack = Session.getInstance().getPack();
                Payment p = pack.getPayments().get(0);
                p.setSumOut(outcomeSum);
                putCardInfo(p.getData(), info, environment.getLocale());

                CashlessData cashlessData = new CashlessData(info.getPan(), info.getCardholderName() == null ? "-" : info.getCardholderName(), Integer.toString(environment.getPoint().getId()),
                        "", "", "", "", "");
                try {
                    cashlessData.setRawCheque(info.getRawCheque());
                } catch (NoSuchMethodError nme) {
                    LOG.info("There is no bankcard raw cheque.");
                }
                pack.setCashlessData(cashlessData);
            }
            UserAction.getInstance().update();
            // Every card error is also reported to the client interface as a warning event
            // carrying msg.
            context.getClientInterface().enqueueEvent(new Event(EventType.Warning, "CardPaymentError(initiator=" + msg + ")"));
            DialogScreen dialog;
            // A wrong PIN sends the same financeOperation again after the dialog closes, with a
            // new listener and the running flag set again.
            if (error == CardModuleError.ERROR_WRONG_PIN) {
                LOG.info("Wrong pin, show dialog");
                context.showWait(null);
                dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        LocalizedMessages.get("Provider.card.pin-wrong", environment.getLocale()), 20,
                        DC.cases(8),
                        UserCase.Ok);
                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase value) {
                        LOG.info("Wrong pin dialog closed. Start card operation");
                        operationRunning = true;
                        cardModule.purchase(financeOperation, new CardResultListener());
                        LOG.info("Done");
                    }
                });
                context.showDialog(dialog);
            } else if (error == CardModuleError.ERROR_USER_CANCEL) {
                LOG.info("Operation canceled by user, show dialog");
                context.showWait(null);
                dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        LocalizedMessages.get("Provider.card.error1", environment.getLocale()), 20,
                        DC.cases(8),
                        UserCase.Ok);
                dialog.addListener(new CardDialogCloseListener(context));
                context.showDialog(dialog);
            } else {
                // Other errors follow the same two bit tests as showCardError. A non-empty msg is
                // looked up as a message key, falling back to msg itself, and is placed into the
                // error3 templates.
                context.showWait(null);
                boolean cashinError = (TerminalStateRegistry.getState().getFlags() & 0x20) > 0;
                Service service = Session.getInstance().getPack().getService();
                if ((service.getPaymentSchemaFlags() & 1) > 0 && !cashinError) {
                    if (msg != null && !msg.isEmpty()) {
                        dialog = ComponentFactory.getInstance().createDialog(
                                DialogType.Question,
                                MessageFormat.format(LocalizedMessages.get("Provider.card.error3.tocash", environment.getLocale()),
                                        LocalizedMessages.get(msg, environment.getLocale(), msg)), 20,
                                DC.cases(24),
                                UserCase.Cancel);
                        dialog.addListener(new CashDialogListener(context));
                    } else {
                        dialog = ComponentFactory.getInstance().createDialog(
                                DialogType.Question,
                                LocalizedMessages.get("Provider.card.error2.tocash", environment.getLocale()), 20,
                                DC.cases(24),
                                UserCase.Cancel);
                        dialog.addListener(new CashDialogListener(context));
                    }
                } else {
                    if (msg != null && !msg.isEmpty()) {
                        dialog = ComponentFactory.getInstance().createDialog(
                                DialogType.Error,
                                MessageFormat.format(LocalizedMessages.get("Provider.card.error3", environment.getLocale()),
                                        LocalizedMessages.get(msg, environment.getLocale(), msg)), 20,
                                DC.cases(8),
                                UserCase.Ok);
                        dialog.addListener(new CardDialogCloseListener(context));
                    } else {
                        dialog = ComponentFactory.getInstance().createDialog(
                                DialogType.Error,
                                LocalizedMessages.get("Provider.card.error2", environment.getLocale()), 20,
                                DC.cases(8),
                                UserCase.Ok);
                        dialog.addListener(new CardDialogCloseListener(context));
                    }
                }
            }
            context.showDialog(dialog);
        }

        /**
         * Card data is not expected during a purchase and is ignored.
         */
        @Override
        public void onCardData(CardData cd) {
        }
    }

    /**
     * Holds the action to run when the card session closes; the callers decide the next screen by
     * setting it before they close the session.
     */
    final class ReversalListener extends CardEventHandler {
        private Action2 pending;

        public ReversalListener(AppContext context, Environment environment, Logger log) {
            super(context, environment, log);
        }

        public void setPendingAction(Action2 intent) {
            this.pending = intent;
        }

        @Override
        public synchronized void closeSession() {
            // With nothing pending a ContextAction runs; the pending action is cleared after it
            // runs, so each one set is used once.
            Action2 i = pending;
            if (i == null) {
                i = new ContextAction(context);
            }
            i.execute();
            pending = null;
        }
    }

    /**
     * Re-enters the environment's payment module with the same sum screen; CashDialogListener sets
     * it on Ok.
     */
    public final class PaymentIntent implements Action2 {
        @Override
        public int getType() {
            return 1;
        }

        @Override
        public void execute() {
            environment.getPaymentModule().onEnter(environment, sumScreen);
        }
    }

    public final class CashDialogListener implements DialogListener {
        private AppContext context;

        public CashDialogListener(AppContext context) {
        }

        /**
         * Only Ok leaves PaymentIntent pending. Any answer closes the session with reversSave
         * false and then calls revertLast.
         */
        @Override
        public void dialogClosed(UserCase value) {
            if (value == UserCase.Ok) {
                reversalListener.setPendingAction(new PaymentIntent());
            }
            CardModuleStore.getInstance().closeSessionQuietly(false);
            CardModuleStore.getInstance().revertLast();
        }
    }

    /**
     * Tells whether BANKCARD and BANKCARD_OTHER steps charge the same, so commission does not
     * depend on the card type. No steps counts as a match, and steps with other sources are
     * ignored.
     */
    private static boolean stepsMatch(Commission c) {
        if (c == null || c.getSteps() == null || c.getSteps().isEmpty()) {
            return true;
        }
        List<CommissionStep> bank = new ArrayList<CommissionStep>();
        List<CommissionStep> bankOther = new ArrayList<CommissionStep>();

        for (CommissionStep step : c.getSteps()) {
            if ("BANKCARD".equals(step.getPaymentSource())) {
                bank.add(step);
            } else if ("BANKCARD_OTHER".equals(step.getPaymentSource())) {
                bankOther.add(step);
            }
        }
        // The two lists must be the same size, and each BANKCARD step needs a BANKCARD_OTHER step
        // with an equal sum.
        if (bank.size() != bankOther.size()) {
            return false;
        }
        for (CommissionStep step : bank) {
            boolean findStep = false;
            for (CommissionStep stepOth : bankOther) {
                if (step.getSum().equals(stepOth.getSum())) {
                    findStep = true;
                    // Every step pair with equal sums must also match in fixed value and percent.
                    // Example: both at sum 0 and fixed 10, but 1% against 1.5%, returns false.
                    if (!step.getFixedValue().equals(stepOth.getFixedValue())
                            || Double.compare(step.getPercentValue(), stepOth.getPercentValue()) != 0) {
                        return false;
                    }
                }
            }
            if (!findStep) {
                return false;
            }
        }
        return true;
    }

}
