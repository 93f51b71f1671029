/*
 * Runs the cash payment step for a snack purchase. It derives the minimum, maximum and required
 * amounts from the session pack and the service, shows the sum screen, and enables the cash
 * devices with a presenter that tracks inserted money. User actions arrive through
 * SumScreenListener: editing the item count recalculates the sums, and confirming checks the held
 * money against cost times count before settling. Cancel and confirm first disable the devices,
 * which yields the Keeper of inserted money; settlement fills the pack's SumResult as a purchase
 * or as a full refund and then calls runPayout. The card PIN flow holds that Keeper in a field
 * while dialogs are open, then re-enables the devices with it and clears the field.
 */
package ru.torteza.module.input.snack;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.action.ContextAction;
import ru.torteza.action.RestoreAction;
import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task2;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.control.CashManager;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.cbc.BasePinCodeScreen;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.hardware.device.cashin.ValidatorRegistry;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.PackPayments;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.BasePaymentModule;
import ru.torteza.module.payment.PaymentCalculator;
import ru.torteza.module.payment.PaymentSchemas;
import ru.torteza.module.payment.SumScreenPresenter;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.connector.ConnectorException;

import snack.machine.model.Snack;

/**
 * Keeps per-run state in fields set by runPayment and initSums, so runPayment must run before any
 * screen callback; the inner classes read and write the same fields.
 */
public final class PaymentModule extends BasePaymentModule {

    /**
     * Created once per module instance and reinitialised with the current locale each time the
     * card action is pressed.
     */
    private BasePinCodeScreen pinCodeScreen = (BasePinCodeScreen) ComponentFactory.getInstance().createDialogPanel("cbc");
    private ScreenListener screenListener = new SumScreenListener();
    Logger logger = Logger.getLogger("pay");
    /**
     * Last callback handed in by the sum screen with an action; branches that finish without
     * settling run it through PaymentHelper.runIfPresent.
     */
    private Runnable cancelListener;
    private SumScreenPresenter calculator;
    private PaymentCalculator commissionCalc;
    /**
     * Keeper returned by disabling the devices for the card flow; held while the PIN and
     * activation steps run, then passed back to enableCashManager and set to null.
     */
    private Keeper keeper;
    /**
     * Cap handed to the cash manager and to card activation: the service max input sum, or the
     * service max sum when that is null or empty.
     */
    private Sum maxInputSum;
    /**
     * Pack max sum when set, else service max sum; given to PaymentCalculator.
     */
    private Sum maxPaymentSum;
    private Service service;
    private ServiceLimit serviceLimit;
    CommonSumScreen sumScreen;
    private Commission commission;
    private Sum minSum;
    /**
     * Price of the purchase taken from the pack; a count edit sets it to cost times count.
     */
    private Sum operationSum;
    /**
     * Amount the screen asks for, computed in initSums; null when neither the operation sum nor
     * the minimum yields one.
     */
    private Sum requiredSum;
    /**
     * Passed as the second argument to the presenter's update after a count edit.
     */
    private static final Sum zeroSum = new Sum(0);

    public PaymentModule(AppContext context) {
        super(context);
    }

    /**
     * Uses the service's auto-process delay only when it lies in 20..120 and the calculator
     * reports the money now held as enough. For example, a value of 60 with enough inserted yields
     * 60, while 15, 150 or too little money falls back to the inherited timeout. Before runPayment
     * sets commissionCalc it also falls back.
     */
    @Override
    public final int getInactivityTimeout() {
        if (service != null && commissionCalc != null &&
                service.getAutoProcessDueToInactivity() != null &&
                (service.getAutoProcessDueToInactivity() >= 20 && service.getAutoProcessDueToInactivity() <= 120) &&
                commissionCalc.isOutEnough(commissionCalc.calculate(CashManager.getInstance().getKeeper()))) {
            return service.getAutoProcessDueToInactivity();
        } else {
            return super.getInactivityTimeout();
        }
    }

    @Override
    public final void runPayment(Environment environment, CommonSumScreen sumScreen, KeeperListener externalObserver) {
        // Marks the current pack as the correct one before anything else reads it.
        Session.getInstance().setCorrectPack(Session.getInstance().getPack());
        this.environment = environment;
        this.sumScreen = sumScreen;
        context.addModuleListener(this);
        keeper = null;
        logger.info("Open payment module");
        Pack pack = Session.getInstance().getPack();
        PackPayments.logPack("Payment pack", pack);
        MenuItem mi = environment.getMenuItem();
        service = pack.getService() == null ? mi.getService() : pack.getService();
        commission = pack.getCommission() == null ? mi.getCommission() : pack.getCommission();
        // Must follow the service and commission lookups and the environment assignment, since
        // initSums reads all of them.
        initSums();

        sumScreen.setListener(screenListener);
        context.showScreen(new KeyboardFocusContentScreen(sumScreen));

        // Built after initSums so it receives the adjusted minimum and operation sum; the
        // presenter below needs both it and the required sum.
        commissionCalc = new PaymentCalculator(service, commission, minSum, maxPaymentSum, operationSum,
                environment.getDateOfStartPayment(), null, mi.isIgnoreMinMaxCommission(),
                pack.getProviderFee());
        calculator = new SumScreenPresenter(context, environment.getLocale(), sumScreen, requiredSum, pack.getMinSum(), pack.getMinSum(),
                service, commissionCalc, service.isAutoFinishPayment(), screenListener, pack.isAllowReturn());
        // Enabled last because the presenter and maxInputSum are passed in. The session's current
        // keeper, if any, carries money inserted earlier, as when the module is restarted after
        // the low-funds warning.
        enableCashManager(Session.getInstance().getCurrentKeeper());

    }

    /**
     * Recomputes every sum field from the service and the pack; called on start and after each
     * count edit, so a changed operation sum flows through the same rules.
     */
    private void initSums() {
        minSum = service.getMinSum();
        Sum ptsLimit = service.getMaxSum();
        maxPaymentSum = Session.getInstance().getPack().getMaxSum() != null ? Session.getInstance().getPack().getMaxSum() : ptsLimit;
        maxInputSum = service.getMaxInputSum();
        // An absent or empty input cap falls back to the service's maximum sum.
        if (maxInputSum == null || maxInputSum.isEmpty()) {
            maxInputSum = service.getMaxSum();
        }
        operationSum = Session.getInstance().getPack().getOperationSum();

        if (minSum == null) {
            minSum = new Sum();
        }

        logger.info("min sum=" + minSum + ", max=" + maxInputSum + ", max payment sum=" + maxPaymentSum +
                ",max input sum=" + service.getMaxInputSum() + ", operation sum=" + operationSum);

        // A purchase cheaper than the service minimum lowers the minimum to the purchase price, so
        // the price itself stays payable. For example, min 100 and operation 80 give min 80.
        if (minSum != null && operationSum != null && operationSum.compareTo(minSum) < 0) {
            logger.info("Fix min sum to=" + operationSum);
            minSum = operationSum;
        }

        // начальная сумма.
        requiredSum = null;

        // приоритет на операцию
        if (operationSum != null && !operationSum.isEmpty()) {
            // With a non-empty operation sum, the required sum is that sum plus commission from
            // calcTradeCommission, with no rounding to notes.
            requiredSum = CommissionCalculator.calcTradeCommission(operationSum, commission, service.getCommission(),
                    environment.getDateOfStartPayment(), "CASH",
                    environment.getMenuItem().isIgnoreMinMaxCommission(),
                    Session.getInstance().getPack().getProviderFee());
        }

        // Equal minimum and input cap means a fixed amount; that amount plus commission is rounded
        // up to the note nominal.
        if (requiredSum == null && minSum.equals(maxInputSum)) {
            requiredSum = CommissionCalculator.calcTradeCommission(minSum, commission, service.getCommission(),
                    environment.getDateOfStartPayment(), "CASH",
                    environment.getMenuItem().isIgnoreMinMaxCommission(),
                    Session.getInstance().getPack().getProviderFee());

            requiredSum = PaymentModule.roundUpToNominal(requiredSum);
        }

        // Otherwise a non-empty minimum gives minimum plus commission, rounded; an empty minimum
        // leaves requiredSum null.
        if (requiredSum == null && minSum != null && !minSum.isEmpty()) {
            // считаем требуемую сумму - сумма зачисления = минимум + комиссия
            requiredSum = CommissionCalculator.calcTradeCommission(minSum, commission,
                    service.getCommission(), environment.getDateOfStartPayment(), "CASH",
                    environment.getMenuItem().isIgnoreMinMaxCommission(),
                    Session.getInstance().getPack().getProviderFee());

            requiredSum = PaymentModule.roundUpToNominal(requiredSum);
        }

        if (requiredSum != null) {
            logger.info("Required sum: " + requiredSum);
        }
    }

    /**
     * Type 0 is treated as a timeout. If money was inserted and the intent has type 0 or 2, the
     * money is refunded through processPayment and the intent itself is not executed. Any other
     * type executes the intent even when money is held.
     */
    @Override
    public final void cancel(Action2 intent) {
        logger.info("Cancel was requested on payment module");
        boolean timeout = intent.getType() == 0;

        logger.info("Disable cash devices");
        // Disabling first stops more money arriving while the decision is made; the returned
        // keeper is stored as the session's current keeper.
        Keeper keeper = CashManager.getInstance().disable();

        logger.info("Keeper is " + (!keeper.getSum().isEmpty() ? "not " : "") + "empty: " + keeper);
        Session.getInstance().setCurrentKeeper(keeper);
        if (!keeper.getSum().isEmpty() && (2 == intent.getType() || 0 == intent.getType())) {
            processPayment(keeper, UserCase.Cancel, timeout);
        } else {
            logger.info("Process intent: " + intent.getType() + " (" + intent + ")");
            intent.execute();
        }
    }

    /**
     * Restarts cash acceptance with the given keeper as the starting balance, or without one when
     * it is null. Input is capped at maxInputSum, and notes and coins are limited to the
     * environment's allowed sets.
     */
    private void enableCashManager(Keeper parent) {
        if (parent != null) {
            logger.info("Enable cash manager with keeper: " + parent);
        }
        if (parent != null) {
            // результат проверки не используется
            parent.getCashBackCards().isEmpty();
        }
        CashManager.getInstance().enable(parent, maxInputSum, environment.getAllowedNotes(), environment.getAllowedCoins(), calculator,
                0xFFFF, false);
    }

    /**
     * Performs the same disable, store and refund-or-execute sequence as cancel.
     */
    private void handleCancelIntent(Action2 intent) {
        logger.info("Cancel was requested on payment module");
        boolean timeout = intent.getType() == 0;

        logger.info("Disable cash devices");
        Keeper keeper = CashManager.getInstance().disable();

        logger.info("Keeper is " + (!keeper.getSum().isEmpty() ? "not " : "") + "empty: " + keeper);
        Session.getInstance().setCurrentKeeper(keeper);
        if (!keeper.getSum().isEmpty() && (2 == intent.getType() || 0 == intent.getType())) {
            processPayment(keeper, UserCase.Cancel, timeout);
        } else {
            logger.info("Process intent: " + intent.getType() + " (" + intent + ")");
            intent.execute();
        }
    }

    /**
     * @param keeper  сумма с устройств приема денег
     * @param action  действие
     * @param timeout по таймауту?
     */
    private void processPayment(Keeper keeper, UserCase action, boolean timeout) {
        logger.info("Begin process payment, action=" + action + ", timeout=" + timeout);
        // An empty keeper leaves nothing to settle: a problem is reported and the pack is left
        // untouched.
        if (keeper.getSum().isEmpty()) {
            ProblemNotifier.notifyProblem("#001");
            logger.error("Double click?");
            return;
        }
        Pack pack = Session.getInstance().getPack();
        pack.setKeeper(keeper);
        // The calculator splits the held money into out sum, commission and change; the cancel
        // branches below overwrite these parts.
        SumResult sumResult = commissionCalc.calculate(keeper);
        // Only a confirmed single-payment pack whose service has a non-empty divide sum is split
        // into several payments of that amount.
        if (service.getDivideSum() != null &&
                !service.getDivideSum().isEmpty() &&
                action == UserCase.Ok && pack.getPayments().size() == 1) {
            Sum totalInput = new Sum(sumResult.getOut());
            Sum divSum = service.getDivideSum();
            logger.info("Общая сумма платежа " + totalInput +
                    ", необходимо разделить на суммы: " + divSum);

            // сколько требуется платежей (если не делится нацело, то +1 платеж)
            int count = totalInput.getBasicSum() / divSum.getBasicSum();

            // Worked example: an out sum of 250 and a divide sum of 100 give 250/100 = 2. The
            // remainder 50 raises this to 3, and keeping the current payment leaves 2 copies, so
            // the pack ends with three payments of 100.
            if (!totalInput.divRest(divSum).isEmpty()) {
                ++count;
            }
            --count; // текущий платеж оставляем
            // создаем копии текущего платежа, чтобы разделить сумму на них
            Payment firstPayment = Session.getInstance().getPack().getPayments().get(0);
            firstPayment.setOperationSum(divSum); // первый платеж на сумму
            for (int i = 0; i < count; ++i) {
                Payment newPayment = new Payment();
                // данные полей берём из первого платежа
                newPayment.setData(firstPayment.getData());
                newPayment.setOperationSum(divSum);
                Session.getInstance().getPack().getPayments().add(newPayment);
            }
            // After a split the pack holds several payments, so the multi-payment branch below
            // handles it with distributeSum.
            Session.getInstance().getPack().setSumDistributionType("consistent");
        }
        // A single payment takes the whole out sum directly. On cancel, the entire income becomes
        // change, all out amounts are zeroed and the pack is flagged cancelled.
        if (pack.getPayments().size() == 1) {
            logger.info("Process single operation pack");
            Payment payment = pack.getPayments().get(0);
            if (action == UserCase.Ok) {
                payment.setSumOut(sumResult.getOut());
                pack.setSumResult(sumResult);
                pack.setCancel(false);
            } else {
                sumResult.setChange(sumResult.getIncome());
                sumResult.setCommission(new Sum());
                sumResult.setOut(new Sum());
                sumResult.setOutProv(new Sum());
                payment.setSumOut(new Sum());
                pack.setSumResult(sumResult);
                pack.setCancel(true);
            }
        } else {
            logger.info("Pack size: " + pack.getPayments().size());
            if (action == UserCase.Ok) {
                pack.setSumResult(sumResult);
                // Several payments receive their shares from PackPayments.distributeSum once the
                // pack holds the result.
                PackPayments.distributeSum(pack, sumResult);
                pack.setCancel(false);
            } else {
                sumResult.setChange(sumResult.getIncome());
                sumResult.setCommission(new Sum());
                sumResult.setOut(new Sum());
                // Cancel clears the payment sums through PackPayments and returns the whole income
                // as change.
                PackPayments.resetPaymentSums(pack);
                pack.setSumResult(sumResult);
                pack.setCancel(true);
            }
        }
        // Both confirm and cancel continue through runPayout with the current environment.
        runPayout(environment);
    }

    /**
     * Unless a coin validator is registered, raises the sum to the next multiple of the first
     * configured banknote's nominal. For example, with nominal 50, 130 leaves remainder 30 and
     * becomes 130 + (50 - 30) = 150, while 150 stays as it is. Null passes through as null.
     */
    private static Sum roundUpToNominal(Sum requireSum) {
        if (requireSum != null) {
            // округляем сумму, необходимую к выдаче, до номиналов, если только не используется приемник монет

            if (ValidatorRegistry.getInstance().getCoinValidator() == null) {
                // When no banknotes are configured, the sum is returned unchanged.
                CashUnit[] cashUnits = CashSchemeRegistry.forConfiguredCurrency().getBanknotes();
                if (cashUnits != null && cashUnits.length > 0 && requireSum != null) {
                    int ost = (requireSum.getBasicSum() % cashUnits[0].getNominal().getBasicSum());

                    if (ost > 0) {
                        requireSum =
                                requireSum.add(cashUnits[0].getNominal()
                                        .sub(new Sum(ost)));
                    }
                }
            }
        }
        return requireSum;
    }

    /**
     * Shows an error dialog on the event thread; closing it resumes cash acceptance with the held
     * keeper and clears the field, ending the card flow.
     */
    final class ErrorDialogTask implements Runnable {
        private String text;

        public ErrorDialogTask(String text) {
            this.text = text;
        }

        @Override
        public final void run() {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                    text,
                    10, DC.cases(1, environment.getLocale()), UserCase.Ok);
            dialog.addListener(new DialogListener() {
                @Override
                public final void dialogClosed(UserCase userCase) {
                    enableCashManager(keeper);
                    keeper = null;
                }
            });
            context.showDialog(dialog);
        }
    }

    /**
     * Task handed to the cheque context after a PIN is entered: execute calls the server and
     * returns a result, and onComplete applies that result.
     */
    final class CbcActivationTask implements Task2 {
        private PaymentModule owner = PaymentModule.this;
        private String pin;

        public CbcActivationTask(String pin) {
            this.pin = pin;
        }

        @Override
        public final String getTitle() {
            return LocalizedMessages.get("Request.cbc.wait");
        }

        /**
         * The service limit's maximum caps the card when a limit exists, otherwise maxInputSum
         * does. The card may add only what is left below that cap. For example, cap 1000 with 300
         * held requests activation for at most 700, while 1000 or more held, or no cap at all,
         * returns ErrSum without a call.
         */
        @Override
        public final Object execute() {
            // если у услуги указан свой максимум
            ServiceLimit localLimit = serviceLimit;
            Sum localMaxSum = localLimit != null ? localLimit.getMaxSum() : maxInputSum;
            // если максимум определён
            if (localMaxSum != null && !localMaxSum.isEmpty()) {
                // если максимум уже достигнут
                if (localMaxSum.compareTo(keeper.getSum()) <= 0) {
                    logger.info("Keeper reached max sum. Return error. Max=" + localMaxSum + ", keeper=" + keeper.getSum());
                    return new ActivationResult(ActivationResultType.ErrSum, 0, null);
                } else {
                    Sum rest = localMaxSum.sub(keeper.getSum());
                    logger.info("Maximum nominal: " + localMaxSum);
                    logger.info("Allowed rest: " + rest);
                    try {
                        // Each request passes a fresh value from the cbcard sequence.
                        return context.getClientInterface().acivateCashBackCard(pin, new Sum(),
                                localMaxSum.sub(keeper.getSum()), SequenceManager.nextValue("cbcard"));
                    } catch (ConnectorException ex) {
                        // Connector failures are returned as the result, so onComplete treats them
                        // as a network error.
                        return ex;
                    }
                }
            } else {
                logger.info("Max sum is not specify. Return error");
                return new ActivationResult(ActivationResultType.ErrSum, 0, null);
            }
        }

        @Override
        public final void onComplete(Object result) {
            logger.info("Result: " + result);
            String text;
            if (result instanceof ActivationResult) {
                ActivationResult ar = (ActivationResult) result;
                if (ar.getError() == ActivationResultType.Ok) {
                    CashBackCard cbc = CashSchemeRegistry.forConfiguredCurrency().getCashBackCard();
                    cbc.setNominal(ar.getRest());
                    cbc.setRef(ar.getIdOperation());
                    keeper.addCashBackCard(cbc);
                    enableCashManager(keeper);
                    keeper = null;
                    return;
                } else {
                    text = LocalizedMessages.get("Request.cbc.err." + ar.getError(), environment.getLocale());
                }
            } else {
                text = LocalizedMessages.get("Request.cbc.err." + ActivationResultType.ErrNetwork, environment.getLocale());
            }
            // Created through owner so the task binds to this module instance; it runs on the
            // event thread.
            EventQueue.invokeLater(owner.new ErrorDialogTask(text));
        }
    }

    /**
     * Receives the PIN dialog result. A non-null input is the entered PIN as a String and starts
     * activation while the keeper is still held. Null means the dialog closed without a PIN, so
     * acceptance resumes at once and the popup is cleared.
     */
    final class PinCodeListener implements CustomDialogListener {
        private PaymentModule owner = PaymentModule.this;

        @Override
        public final void onClose(Object input) {
            PaymentHelper.runIfPresent(owner.cancelListener);
            if (input != null) {
                String pincode = (String) input;
                owner.logger.info("Input pincode: ***");
                PaymentHelper.runIfPresent(owner.cancelListener);
                owner.context.getChequeContext().execute(owner.new CbcActivationTask(pincode));
            } else {
                owner.logger.info("Close pincode screen");
                PaymentHelper.runIfPresent(owner.cancelListener);
                owner.enableCashManager(owner.keeper);
                owner.keeper = null;
                owner.context.getShell().showPopup(null);
            }
        }
    }

    /**
     * Routes sum screen events. Every action reads the snack from the first payment's data, so the
     * pack must hold that entry.
     */
    final class SumScreenListener extends ScreenAdapter {
        @Override
        public final void onLocale(Locale locale) {
            environment.setLocale(locale);
        }

        @Override
        public final void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            Locale locale = environment.getLocale();
            logger.info("Action on sum screen: " + action);
            logger.info("Data: " + data);
            // Stored so that nested dialogs and the PIN flow can run the screen's callback later.
            PaymentModule.this.cancelListener = cancelListener;
            Snack snack = (Snack) Session.getInstance().getPack().getPayments().get(0).getData().get("#snack.product");
            if (ActionType.isCbc(action)) {
                // нажали активацию карты оплаты по карте
                PaymentModule.this.keeper = CashManager.getInstance().disable();
                logger.info("Keeper: " + keeper);
                // проверяем, можно ли активировать карту при текущей наличности
                if (!PaymentSchemas.isCashSchemaApplicable(service, !keeper.getCashSum().isEmpty())) {
                    // When PaymentSchemas.isCashSchemaApplicable rejects the service, given
                    // whether cash is held, acceptance resumes with the same keeper.
                    logger.info("CBC disable for this service ");
                    enableCashManager(keeper);
                    PaymentHelper.runIfPresent(cancelListener);
                } else {
                    pinCodeScreen.init(environment.getLocale());
                    // The PIN dialog lasts 30 seconds, or five seconds less than the inactivity
                    // timeout when that is shorter; a 30-second timeout gives 25.
                    CustomPopupDialog cpd = new CustomPopupDialog(pinCodeScreen, Math.min(30, getInactivityTimeout() - 5), null, true);
                    cpd.addListener(new PinCodeListener());
                    context.showDialog(cpd);
                }
            } else if (ActionType.isEdit(action)) {
                // сменили кол-во товаров - пересчитать

                InputElement ie = (InputElement) data.get("count");

                // The count field must hold an integer, or Integer.parseInt throws
                // NumberFormatException.
                int snackCount = Integer.parseInt(ie.getValue());

                // Price times count becomes the operation sum; cost 45 and count 3 give 135.
                // initSums then derives the new minimum and required sum from it.
                Session.getInstance().getPack().setOperationSum(new Sum(snack.getCost() * snackCount));
                initSums(); // пересчитываем сумму операции
                // The calculator and presenter receive the recomputed values, and the presenter
                // refreshes against the session's current keeper.
                commissionCalc.setOperationSum(operationSum);
                calculator.setRequiredSum(requiredSum);
                calculator.update(Session.getInstance().getCurrentKeeper(), zeroSum);
                PaymentHelper.runIfPresent(cancelListener);
            } else if (ActionType.isExit(action)) {
                // выход из модуля
                cancel(new ContextAction(context, 2));
            } else if (ActionType.isPrev(action)) {
                // вернуться в предыдущее меню
                cancel(new RestoreAction(environment.getInputModule()));
            } else if (ActionType.isNext(action)) {

                InputElement ie = (InputElement) data.get("count");

                int snackCount = Integer.parseInt(ie.getValue());

                // Too little money, or no current keeper, shows a warning. Closing it calls
                // runPayment again, which rebuilds the sums and the screen and re-enables the
                // devices from the session keeper. The devices are not disabled on this path.
                if (Session.getInstance().getCurrentKeeper() == null ||
                        Session.getInstance().getCurrentKeeper().getSum() == null ||
                        Session.getInstance().getCurrentKeeper().getSum().compareTo(new Sum(snack.getCost() * snackCount)) < 0) {
                    logger.info("Show warning screen");
                    logger.info("Недостаточно средств для покупки выбранного товара");
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom,
                            LocalizedMessages.get("Module.input.snack.product.cost.error", locale),
                            3, DC.cases(8, locale), UserCase.Ok);
                    dialog.addListener(new DialogListener() {
                        @Override
                        public final void dialogClosed(UserCase userCase) {
                            runPayment(environment, sumScreen, null);
                        }
                    });
                    context.showDialog(dialog);
                    PaymentHelper.runIfPresent(cancelListener);
                } else {

                    // With enough money, the chosen count is recorded for dispensing before
                    // settlement.
                    snack.setCountToDispense(snackCount);
                    // The operation carries the typed count in place of preparePayment's 1.
                    Session.getInstance().getPack().getPayments().get(0).getData().put("count", ie);

                    // сумма достаточна для покупки штучного товара
                    // считаем сдачу
                    logger.info("Disable devices again");
                    // Devices are disabled to freeze the balance; this local keeper shadows the
                    // field and is the one settled below.
                    Keeper keeper = CashManager.getInstance().disable();

                    // если сумма пуста, снова включаем устройства
                    if (keeper.getSum().isEmpty()) {
                        logger.info("Enable devices again");
                        enableCashManager(keeper);
                        PaymentHelper.runIfPresent(cancelListener);
                    } else {
                        // If the calculator reports the out sum as enough, settlement proceeds at
                        // once; otherwise the customer is asked on the event thread.
                        SumResult sr = commissionCalc.calculate(keeper);
                        // иначе спрашиваем пользователя через диалог
                        if (commissionCalc.isOutEnough(sr)) {
                            processPayment(keeper, UserCase.Ok, false);
                        } else {
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                            LocalizedMessages.get("Module.payment.getchange", environment.getLocale()), 20, DC.cases(2, environment.getLocale()), UserCase.Ok);
                                    dialog.addListener(new DialogListener() {
                                        @Override
                                        public void dialogClosed(UserCase userCase) {
                                            logger.info("User make choise " + userCase);
                                            // Cancel refunds everything through processPayment;
                                            // any other choice resumes acceptance so more money
                                            // can be inserted.
                                            if (userCase == UserCase.Cancel) {
                                                logger.info("Process cancel");
                                                processPayment(keeper, userCase, false);
                                            } else {
                                                logger.info("Enable devices again");
                                                enableCashManager(keeper);
                                                PaymentHelper.runIfPresent(cancelListener);
                                            }
                                        }
                                    });
                                    dialog.show(context.getShell());
                                }
                            });
                        }
                    }
                }
            } else {
                // Unknown actions are reported and otherwise ignored, leaving the devices in their
                // current state.
                ProblemNotifier.notifyProblem("Unknown action on sumscreen: " + action);
            }
        }
    }
}
