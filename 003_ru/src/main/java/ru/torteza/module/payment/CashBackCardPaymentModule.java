/*
 * Runs a cash payment on the sum screen and lets the customer add a cashback card to the inserted
 * money. runPayment takes the service and commission from the session pack, or from the menu item
 * when the pack has none. It then derives the limits in initSums, builds a PaymentCalculator and a
 * SumScreenPresenter, and enables the cash devices. Sum screen actions arrive in
 * SumScreenListener: "next", or a cancel with money already inserted, goes through processPayment,
 * which writes the calculated SumResult into the pack and calls runPayout. The cbc action parks
 * the disabled devices' keeper in a shared field and shows a PIN dialog, whose outcome (close,
 * activation success or error dialog) re-enables the devices with that keeper and then clears it.
 * initSums needs service, commission and environment set, and must run before the calculator and
 * presenter are built, because both take its sums.
 */
package ru.torteza.module.payment;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.action.ContextAction;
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
import ru.torteza.module.PackPayments;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.connector.ConnectorException;

public final class CashBackCardPaymentModule extends BasePaymentModule {

    /**
     * Created once per module instance and reused for every activation attempt; init is called
     * with the current locale each time before it is shown.
     */
    private BasePinCodeScreen pinCodeScreen = (BasePinCodeScreen) ComponentFactory.getInstance().createDialogPanel("cbc");
    /**
     * The same listener instance is given to the sum screen and to the presenter, so both route
     * actions into onAction below.
     */
    private ScreenListener screenListener = new SumScreenListener();
    private Logger log = Logger.getLogger("pay");

    private SumScreenPresenter presenter;
    private PaymentCalculator calculator;
    private CommonSumScreen sumScreen;

    /**
     * Минимально необходимая сумма для выполнения платежа (с учетом комиссии).
     */
    private Sum requiredSum;

    /**
     * Определенная к оплате сумма из пакета.
     */
    private Sum operationSum;

    /**
     * Комиссия.
     */
    private Commission commission;

    /**
     * Минимальная сумма, на которую осуществляется продажа.
     */
    private Sum minSum;

    /**
     * Максимальная сумма на все операции в пакете
     */
    private Sum maxPaymentSum;

    /**
     * Максимальная вводимая сумма
     * */
    private Sum maxInputSum;

    /**
     * Release callback from the latest onAction; PinCodeListener runs it to unlock the screen once
     * the PIN dialog closes.
     */
    private Runnable cancelListener;

    private Service service;
    /**
     * When null, CbcActivationTask takes the activation limit from maxInputSum instead.
     */
    private ServiceLimit serviceLimit;

    /**
     * Keeper taken from CashManager.disable() while a cashback card is being activated. It is
     * shared by the screen listener, PIN listener, activation task and error dialog, and set back
     * to null once the devices are re-enabled with it.
     */
    private Keeper keeper;

    public CashBackCardPaymentModule(AppContext app) {
        super(app);
    }


    @Override
    public final int getInactivityTimeout() {
        // The service's auto-process timeout is used only if it lies in 20..120 and the money
        // inserted so far already covers the payment. For example, 60 with enough money returns
        // 60, while 150, or 60 with too little money, returns the default. The calculation runs on
        // CashManager's keeper on every call.
        if ((service != null) && (calculator != null) && (service.getAutoProcessDueToInactivity() != null)
                && (service.getAutoProcessDueToInactivity() >= 20) && (service.getAutoProcessDueToInactivity() <= 120)
                && calculator.isOutEnough(calculator.calculate(CashManager.getInstance().getKeeper()))) {
            return service.getAutoProcessDueToInactivity();
        } else {
            return super.getInactivityTimeout();
        }
    }


    @Override
    public final void runPayment(Environment pEnvironment, CommonSumScreen pSumScreen, KeeperListener pObserver) {
        Session.getInstance().setCorrectPack(Session.getInstance().getPack());
        this.environment = pEnvironment;
        this.context.addModuleListener(this);
        // Drops any keeper left from an earlier cashback activation so it is not re-enabled into
        // this payment.
        this.keeper = null;

        log.info("Open payment module");

        Pack pack = Session.getInstance().getPack();
        PackPayments.logPack("Payment pack", pack);
        final MenuItem mi = pEnvironment.getMenuItem();

        // Определяем сервис и комиссию
        service = pack.getService() == null ? mi.getService() : pack.getService();
        commission = pack.getCommission() == null ? mi.getCommission() : pack.getCommission();

        // Инициализация минимального значения запрашиваемой суммы (тип продажи - наличный)
        initSums("CASH");

        pSumScreen.setListener(screenListener);
        this.context.showScreen(new KeyboardFocusContentScreen(pSumScreen));

        // Подготовка обработчика сумм (рассчет сумм происходит здесь)
        calculator = new PaymentCalculator(service, commission, minSum, maxPaymentSum, operationSum,
                pEnvironment.getDateOfStartPayment(), null, mi.isIgnoreMinMaxCommission(), pack.getProviderFee());

        //Подготовка визуализации типовой экранной формы
        presenter = new SumScreenPresenter(context, pEnvironment.getLocale(), pSumScreen, requiredSum,
                pack.getMinSum(), pack.getMaxSum(), service, calculator, service.isAutoFinishPayment(), screenListener, pack.isAllowReturn());

        // Runs last because enableCashManager passes the presenter as the keeper listener. A
        // keeper already stored in the session is resumed instead of starting from empty.
        enableCashManager(Session.getInstance().getCurrentKeeper());
    }


    /**
     * Метод, производящий инициализацию множества сумм, используемых в работе модуля.
     * */
    private void initSums(final String pSource) {
        final Session session = Session.getInstance();

        minSum = service.getMinSum();
        Pack pack = session.getPack();

        // A pack maximum overrides the service maximum; maxInputSum falls back to the service
        // maximum when it is null or empty.
        maxPaymentSum = pack.getMaxSum() != null ? pack.getMaxSum() : service.getMaxSum();
        maxInputSum = service.getMaxInputSum();
        if (maxInputSum == null || maxInputSum.isEmpty()) {
            maxInputSum = service.getMaxSum();
        }

        // Определеннная к оплате сумма
        operationSum = pack.getOperationSum();

        // Защита от NPE
        if (minSum == null) {
            // After this minSum is non-null, so the equals and isEmpty calls below cannot throw on
            // it.
            minSum = new Sum();
        }

        log.info("min sum=" + minSum + ", max=" + maxInputSum + ", max payment sum=" + maxPaymentSum + ",max input sum="
                + service.getMaxInputSum()
                + ", operation sum=" + operationSum);

        // Исправление минимальной суммы, если она больше операционной
        if ((minSum != null) && (operationSum != null) && (operationSum.compareTo(minSum) < 0)) {
            // Example: service minimum 100 and pack operation sum 50 make minSum 50, so the screen
            // does not demand more than the operation needs.
            log.info("Fix min sum to=" + operationSum);
            minSum = operationSum;
        }

        // Требуемая сумма
        requiredSum = null;
        if (operationSum != null && !operationSum.isEmpty()) {
            requiredSum = CommissionCalculator.calcTradeCommission(operationSum, commission,
                    service.getCommission(), environment.getDateOfStartPayment(), pSource,
                    environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
        }

        // Если минимальная сумма = максимальной, автоматически устанавливаем требуемую сумму
        if (requiredSum == null && minSum.equals(maxInputSum)) {
            requiredSum = CommissionCalculator.calcTradeCommission(minSum, commission,
                    service.getCommission(), environment.getDateOfStartPayment(), pSource,
                    environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
            // Rounding applies only to the min-based branches, so an explicit operation sum is
            // requested exactly.
            requiredSum = roundToNominal(requiredSum);
        }

        // Если установлена минимальная сумма, автоматически устанавливаем требуемую сумму с учетом комиссии
        if ((requiredSum == null) && (minSum != null) && !minSum.isEmpty()) {
            requiredSum = CommissionCalculator.calcTradeCommission(minSum, commission,
                    service.getCommission(), environment.getDateOfStartPayment(), pSource,
                    environment.getMenuItem().isIgnoreMinMaxCommission(), pack.getProviderFee());
            requiredSum = roundToNominal(requiredSum);
        }
        if (requiredSum != null) {
            log.info("Required sum: " + requiredSum);
        }
    }


    @Override
    public final void cancel(Action2 pIntent2) {
        log.info("Cancel was requested on payment module");

        // Intent type 0 is treated as an inactivity timeout and recorded on the pack if a payment
        // follows.
        final boolean timeout = pIntent2.getType() == 0;

        log.info("Disable cash devices");
        // Devices are disabled before the keeper is inspected so no more money arrives meanwhile.
        // The final keeper is kept in the session so a later enable can resume it.
        final Keeper keeper = CashManager.getInstance().disable();
        log.info("Keeper is " + (keeper.getSum().isEmpty() ? "" : "not ") + "empty: " + keeper);
        Session.getInstance().setCurrentKeeper(keeper);

        // Only types 2 and 0 with money inserted go to processPayment as Cancel, which returns the
        // income as change. Any other type, or an empty keeper, just executes the intent. Exit and
        // prev both use type 2.
        if (!keeper.getSum().isEmpty() && ((2 == pIntent2.getType()) || (0 == pIntent2.getType()))) {
            processPayment(keeper, UserCase.Cancel, timeout);
        } else {
            log.info("Process intent: " + pIntent2.getType() + " (" + pIntent2 + ")");
            pIntent2.execute();
        }
    }

    private void enableCashManager(final Keeper pLastKeeper) {

        if (pLastKeeper != null) {
            log.info("Enable cash manager with keeper: " + pLastKeeper);
        }

        final CashManager cashManager = CashManager.getInstance();

        final Sum maxInputSum = this.maxInputSum;
        final Set allowedNotes = environment.getAllowedNotes();
        final Set allowedCoins = environment.getAllowedCoins();
        final SumScreenPresenter presenter = this.presenter;

        if (pLastKeeper != null) {
            pLastKeeper.getCashBackCards().isEmpty();
        }

        // The presenter becomes the listener that receives keeper updates while the devices are
        // on.
        cashManager.enable(pLastKeeper, maxInputSum, allowedNotes, allowedCoins, presenter, 65535, false);
    }


    /**
     * Обработчик намерения отмены платежа
     */
    private void handleCancelIntent(Action2 pIntent2) {
        // Performs the same disable, store and branch sequence as cancel for the given intent.
        log.info("Cancel was requested on payment module");

        final boolean timeout = pIntent2.getType() == 0;

        log.info("Disable cash devices");
        final Keeper keeper = CashManager.getInstance().disable();
        log.info("Keeper is " + (keeper.getSum().isEmpty() ? "" : "not ") + "empty: " + keeper);
        Session.getInstance().setCurrentKeeper(keeper);

        if (!keeper.getSum().isEmpty() && ((2 == pIntent2.getType()) || (0 == pIntent2.getType()))) {
            processPayment(keeper, UserCase.Cancel, timeout);
        } else {
            log.info("Process intent: " + pIntent2.getType() + " (" + pIntent2 + ")");
            pIntent2.execute();
        }
    }

    /**
     * Рассчитать сумму и сохранить результат рассчета в пакете
     */
    private void processPayment(final Keeper pKeeper, final UserCase pUserCase, boolean pTimeout) {

        log.info("Begin process payment, action=" + pUserCase + ", timeout=" + pTimeout);

        // An empty keeper leaves the pack untouched and skips runPayout entirely.
        if (pKeeper.getSum().isEmpty()) {

            // Возможен двойной клик
            ProblemNotifier.notifyProblem("#001");

            log.error("Double click?");
            return;
        }

        Pack pack = null;
        pack = Session.getInstance().getPack();

        // Timeout flag and keeper are stored on the pack before the sums so the payout step sees
        // both.
        pack.setTimeout(pTimeout);
        pack.setKeeper(pKeeper);

        // Установить sumResult объекту в пакете
        SumResult sumResult = calculator.calculate(pKeeper);

        // Если нужно разделить платеж то создаем новые операции
        if (service.getDivideSum() != null
                && !service.getDivideSum().isEmpty() && pUserCase == UserCase.Ok
                && pack.getPayments().size() == 1)
        {
            // Splitting applies only to an Ok on a single-payment pack whose service has a divide
            // sum. Example: out 2500, part 1000 gives 2500 / 1000 = 2, the remainder 500 is
            // non-empty so 3, minus 1 gives 2 new payments. The pack then holds three payments of
            // 1000, the first being the original.
            Sum ttlSum = new Sum(sumResult.getOut());
            Sum partSum = service.getDivideSum();

            log.info("Общая сумма платежа " + ttlSum + ", необходимо разделить на суммы: "
                    + partSum);

            int oCount = ttlSum.getBasicSum() / partSum.getBasicSum();
            if (!ttlSum.divRest(partSum).isEmpty()) {
                oCount++;
            }

            oCount -= 1;

            // The existing payment becomes the first part; each new payment gets its data through
            // setData and the same part sum.
            Payment tmpOper = Session.getInstance().getPack().getPayments().get(0);
            tmpOper.setOperationSum(partSum);

            for (int i = 0; i < oCount; i++) {
                Payment newOper = new Payment();
                newOper.setData(tmpOper.getData());
                newOper.setOperationSum(partSum);
                Session.getInstance().getPack().getPayments().add(newOper);
            }
            // After a split the pack has more than one payment, so the multi-operation branch
            // below distributes the result using this distribution type.
            Session.getInstance().getPack().setSumDistributionType("consistent");
        }

        // Расчет сумм, определение чистой сумму продажи в каждой операции
        if (pack.getPayments().size() == 1) {

            // Пакет состоит только из одной операции
            log.info("Process single operation pack");
            Payment operation = pack.getPayments().get(0);
            if (pUserCase == UserCase.Ok) {
                operation.setSumOut(sumResult.getOut());
                pack.setSumResult(sumResult);
                pack.setCancel(false);
            } else {
                // On cancel the whole income becomes change, and commission and out are zeroed;
                // the pack is still saved and marked cancelled.
                sumResult.setChange(sumResult.getIncome());
                sumResult.setCommission(new Sum());
                sumResult.setOut(new Sum());
                sumResult.setOutProv(new Sum());
                operation.setSumOut(new Sum());
                pack.setSumResult(sumResult);
                pack.setCancel(true);
            }
        } else {
            log.info("Pack size: " + pack.getPayments().size());
            if (pUserCase == UserCase.Ok) {
                pack.setSumResult(sumResult);
                // distributeSum spreads the single calculated result over all payments in the
                // pack.
                PackPayments.distributeSum(pack, sumResult);
                pack.setCancel(false);
            } else {
                sumResult.setChange(sumResult.getIncome());
                sumResult.setCommission(new Sum());
                sumResult.setOut(new Sum());
                PackPayments.resetPaymentSums(pack);
                pack.setSumResult(sumResult);
                pack.setCancel(true);
            }
        }

        // Both Ok and Cancel continue to payout with the filled pack.
        runPayout(environment);
    }


    /**
     * Вычисление значения требуемой суммы с учетом номинала купюры.<br>
     * Метод вернет значение, которое будет кратно номиналу первой купюры схемы.
     * */
    private static Sum roundToNominal(final Sum requireSum) {
        // Null passes through unchanged.
        if (requireSum == null) {
            return requireSum;
        }
        // Округляем требуемую сумму в случае если не используется монетоприемник
        if (ValidatorRegistry.getInstance().getCoinValidator() == null) {
            // Rounding happens only without a coin validator, and uses the first banknote in the
            // configured currency scheme.
            CashUnit[] notes = CashSchemeRegistry.forConfiguredCurrency().getBanknotes();
            if (notes != null && notes.length > 0) {
                // Example in basic units: required 1530 with a first note of 100 gives 1530 % 100
                // = 30, so the result is 1530 + (100 - 30) = 1600. An exact multiple is returned
                // unchanged.
                int ost = requireSum.getBasicSum() % notes[0].getNominal().getBasicSum();
                if (ost > 0) {
                    return requireSum.add(notes[0].getNominal().sub(new Sum(ost)));
                }
            }
        }

        return requireSum;
    }


    /**
     * Passed as the amount argument when the presenter is refreshed after an edit.
     */
    private static final Sum ZERO_SUM = new Sum(0);

    /**
     * Обработчик событий на экране суммы
     */
    final class SumScreenListener extends ScreenAdapter {

        /**
         * @see ScreenListener#onAction(String, java.util.Map,
         *      Runnable)
         */
        @Override
        public final void onAction(final String pAction, final Map<String, Object> pData, final Runnable pCancelListener) {

            log.info("Action on sum screen: " + pAction);
            log.info("Data: " + pData);

            // Kept in the field so PinCodeListener can release the screen after the asynchronous
            // PIN dialog.
            cancelListener = pCancelListener;

            if (ActionType.isCbc(pAction)) {
                // Devices stay off and their keeper is parked in the field for the whole
                // activation.
                keeper = CashManager.getInstance().disable();
                log.info("Keeper: " + keeper);
                // When the cash schema does not apply, the devices come back on with the same
                // keeper and the screen is released without showing the PIN dialog.
                if (!PaymentSchemas.isCashSchemaApplicable(service, !keeper.getCashSum().isEmpty())) {
                    log.info("CBC disable for this service ");
                    enableCashManager(keeper);
                    PaymentHelper.runIfPresent(pCancelListener);
                    return;
                }
                pinCodeScreen.init(environment.getLocale());
                // Dialog timeout is the smaller of 30 and inactivity timeout minus 5, e.g. 60
                // gives 30 and 20 gives 15.
                final CustomPopupDialog dialog = new CustomPopupDialog(pinCodeScreen, Math.min(30, getInactivityTimeout() - 5), null, true);
                dialog.addListener(new PinCodeListener());

                context.showDialog(dialog);
                return;
            }

            else if (ActionType.isEdit(pAction)) {

                // Recomputes all sums from the possibly changed pack, pushes the new operation and
                // required sums into the calculator and presenter, and refreshes the display with
                // the session keeper.
                initSums("CASH");

                // Предварительно корректируем сумму внутри калькулятора
                calculator.setOperationSum(operationSum);

                // Предварительно корректируем сумму внутри презентера
                presenter.setRequiredSum(requiredSum);
                presenter.update(Session.getInstance().getCurrentKeeper(), ZERO_SUM);

                // Снятие блокировки интерфейса
                PaymentHelper.runIfPresent(pCancelListener);
                return;
            } else if (ActionType.isExit(pAction)) {
                // Exit and prev both cancel with type 2, so inserted money is returned through
                // processPayment as Cancel.
                cancel(new ContextAction(context, 2));
                return;
            } else if (ActionType.isPrev(pAction)) {
                cancel(new ContextAction(context, 2));
                return;
            }

            else if (ActionType.isNext(pAction)) {
                // Для отмены действий выполняемых во включенном состоянии купюроприемника всегда отключаем все устройства
                log.info("Disable devices again");
                // With money inserted the payment goes ahead as Ok; with none the devices are
                // switched back on and the screen released.
                final Keeper keeper = CashManager.getInstance().disable();
                if (!keeper.getSum().isEmpty()) {
                    processPayment(keeper, UserCase.Ok, false);
                    return;
                } else {
                    // Включаем устройства снова
                    log.info("Enable devices again");
                    enableCashManager(keeper);
                    PaymentHelper.runIfPresent(pCancelListener);
                }
            } else {
                // The cancel listener is not run for an unknown action.
                ProblemNotifier.notifyProblemOnce("Unknown action on sumscreen: " + pAction);
            }
        }

        /**
         * Интернационализация на экране суммы
         *
         * @param pLocale
         *            Новый язык
         */
        @Override
        public final void onLocale(Locale pLocale) {
            environment.setLocale(pLocale);
        }
    }


    final class PinCodeListener implements CustomDialogListener {

        @Override
        public final void onClose(Object pResult) {
            PaymentHelper.runIfPresent(cancelListener);

            // A non-null result is the entered PIN string; activation runs as a task on the cheque
            // context, and its onComplete handles the rest.
            if (pResult != null) {
                String pinCode = (String) pResult;
                log.info("Input pincode");
                PaymentHelper.runIfPresent(cancelListener);
                context.getChequeContext().execute(new CbcActivationTask(pinCode));
            } else {
                log.info("Close pincode screen");
                PaymentHelper.runIfPresent(cancelListener);
                // Closing without a PIN restores the devices with the parked keeper, clears the
                // field and removes the popup.
                enableCashManager(keeper);
                keeper = null;
                context.getShell().showPopup(null);
            }
        }

    }


    final class CbcActivationTask implements Task2 {

        private String pin;

        public CbcActivationTask(final String pPinCode) {
            pin = pPinCode;
        }

        @Override
        public String getTitle() {
            return LocalizedMessages.get("Request.cbc.wait");
        }

        @Override
        public Object execute() {
            // serviceLimit's maximum is preferred; otherwise maxInputSum is the cap.
            Sum maxSum = serviceLimit != null ? serviceLimit.getMaxSum() : maxInputSum;

            if (maxSum == null || maxSum.isEmpty()) {
                log.info("Max sum is not specify. Return error");
                return new ActivationResult(ActivationResultType.ErrSum, 0, null);
            }

            // A keeper already at or above the cap cannot take a card, so ErrSum is returned
            // without a server call.
            if (maxSum.compareTo(keeper.getSum()) <= 0) {
                log.info("Keeper reached max sum. Return error. Max=" + maxSum + ", keeper=" + keeper.getSum());
                return new ActivationResult(ActivationResultType.ErrSum, 0, null);
            }

            // Example: cap 15000 and keeper 9000 leave 6000, the most the card may add. That value
            // goes to the activation request together with the next "cbcard" sequence value.
            Sum maxNominal = maxSum.sub(keeper.getSum());

            log.info("Maximum nominal: " + maxSum);
            log.info("Allowed rest: " + maxNominal);

            try {
                return context.getClientInterface()
                        .acivateCashBackCard(pin, new Sum(), maxSum.sub(keeper.getSum()), SequenceManager.nextValue("cbcard"));
            } catch (ConnectorException e) {
                // The exception is returned, not thrown, so onComplete gets a non-ActivationResult
                // and shows the network error message.
                return e;
            }
        }

        @Override
        public void onComplete(Object pResult) {
            Sum allowedSum;// Сумма на карте

            log.info("Result: " + pResult);
            String errorMsg;

            if (pResult instanceof ActivationResult) {
                final ActivationResult ar = ((ActivationResult) pResult);
                if (ar.getError() == ActivationResultType.Ok) {
                    // On success the card's nominal is the rest reported by the server and its ref
                    // is the operation id; the card joins the parked keeper before the devices are
                    // re-enabled.
                    allowedSum = ar.getRest();
                    final CashBackCard cbc = CashSchemeRegistry.forConfiguredCurrency().getCashBackCard();
                    cbc.setNominal(allowedSum);
                    cbc.setRef(ar.getIdOperation());
                    keeper.addCashBackCard(cbc);
                    enableCashManager(keeper);
                    keeper = null;
                    return;
                } else {
                    // Message key is "Request.cbc.err." followed by the error type, in the
                    // environment locale.
                    errorMsg = LocalizedMessages.get("Request.cbc.err." + ar.getError(), environment.getLocale());
                }
            } else {
                errorMsg = LocalizedMessages.get("Request.cbc.err." + ActivationResultType.ErrNetwork, environment.getLocale());
            }

            // The error dialog is built on the AWT event thread; the devices stay off until it is
            // closed.
            EventQueue.invokeLater(new ErrorDialogTask(errorMsg));
        }

    }

    final class ErrorDialogTask implements Runnable {

        private String message;

        public ErrorDialogTask(final String pMessage) {
            message = pMessage;
        }

        @Override
        public final void run() {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, message, 10,
                    DC.cases(1, environment.getLocale()), UserCase.Ok);

            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase pReturn) {
                    // After the error is acknowledged, the devices come back with the unchanged
                    // keeper and the field is cleared.
                    enableCashManager(keeper);
                    keeper = null;
                }
            });
            context.showDialog(dialog);

        }
    }
}
