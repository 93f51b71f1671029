/*
 * Runs a cash payment for one service: runPayment works out the required gross sum, shows the sum
 * screen and enables the cash devices with PaymentSumListener receiving events. SumScreenListener
 * stores each action's callback in cancelCallback and sends exit and back actions through cancel.
 * cancel and the next action disable the devices, judge the keeper with CommissionDetector, and
 * then either finish at once or post a question action on the event queue that calls back into
 * finishPayment or enableCashManager. finishPayment writes the outcome into the session pack and
 * starts runPayout. The cash-back card path shares currentKeeper across PinCodeDialogListener,
 * CbcActivationTask and ErrorDialogAction.
 */
package ru.torteza.module.input.ntspay;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.action.ContextAction;
import ru.torteza.action.RestoreAction;
import ru.torteza.app.AppEnvironment;
import ru.torteza.app.CommissionCalculator2;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task2;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.cash.control.CashManager;
import ru.torteza.cash.currency.CurrencyConverter;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.cbc.BasePinCodeScreen;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.module.PackPayments;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.BasePaymentModule;
import ru.torteza.module.payment.PaymentSchemas;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.sound.SoundPlayer;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.connector.ConnectorException;

public final class NtsPayModule extends BasePaymentModule {

    /**
     * Pin entry panel from the factory's cbc entry, reused for every card request and
     * re-initialised with the locale before each show.
     */
    private BasePinCodeScreen pinCodeScreen;
    private ScreenListener sumScreenListener = new SumScreenListener();
    Logger logger = Logger.getLogger("pay");
    /**
     * Callback from the latest sum screen action; question actions, finishPayment and the pin
     * listener run it after re-enabling devices or after opening a child menu item.
     */
    Runnable cancelCallback;
    /**
     * Listener handed to CashManager.enable; it is null until runPayment creates it.
     */
    private PaymentSumListener sumController;
    /**
     * Decides from a keeper whether the inserted money covers the payment; it is created in
     * runPayment and used by cancel, the next action and finishPayment.
     */
    private CommissionDetector calculator;
    /**
     * Keeper taken by disable when a cash-back card is requested. It is held while the pin popup,
     * the activation and the error dialog run, and it is set back to null each time that path
     * re-enables the devices.
     */
    private Keeper currentKeeper;
    /**
     * Upper limit passed to CashManager.enable, and the card nominal when no serviceLimit is set.
     * It is the service's max input sum, or the service's max sum when the input sum is null or
     * empty.
     */
    private Sum maxSum;
    /**
     * Fixed operation sum from the session pack, or null. When it is set it takes priority for the
     * required sum and enables the child service lookup.
     */
    private Sum operationSum;
    private Service service;
    private ServiceLimit serviceLimit;
    /**
     * Tax rate passed to every commission calculation; it is 0.24 unless the nds property parses
     * to another value.
     */
    private double nds;

    public NtsPayModule(AppContext contextValue) {
        super(contextValue);
        pinCodeScreen = (BasePinCodeScreen) ComponentFactory.getInstance()
                .createDialogPanel("cbc");
        // bOK stays false when parsing throws, for example on a value that is not a number, so
        // finally falls back to 0.24; a missing property already yields the default string.
        boolean bOK = false;
        try {
            nds = Double.parseDouble(AppDefaults.getInstance().getProperty("nds", "0.24"));
            bOK = true;
        } catch (Exception e) {
            logger.error(e, e);
        } finally {
            if (!bOK) {
                nds = 0.24;
            }
        }
    }

    @Override
    public final void runPayment(final Environment input,
            final CommonSumScreen screen,
            final KeeperListener externalObserver) {
        // Records the current session pack as the correct pack before this run reads from it.
        Session.getInstance().setCorrectPack(Session.getInstance().getPack());

        this.environment = input;
        // Clears any keeper left over from an earlier cash-back card flow.
        currentKeeper = null;

        logger.info("Open ntspay payment module");
        PackPayments.logPack("Payment pack", Session.getInstance().getPack());

        MenuItem mi = input.getMenuItem();

        // Service and commission come from the session pack when it has them, otherwise from the
        // menu item.
        service = Session.getInstance().getPack().getService() == null
                ? mi.getService() : Session.getInstance().getPack()
                .getService();
        Commission commission = Session.getInstance().getPack().getCommission() == null
                ? mi.getCommission() : Session.getInstance().getPack()
                .getCommission();

        Sum localMinSum = service.getMinSum();
        Sum localMaxSum = service.getMaxInputSum();

        // Example: an empty max input sum with a service max of 15000 gives maxSum 15000.
        maxSum = (localMaxSum == null || localMaxSum.isEmpty()) ? service.getMaxSum() : localMaxSum;
        operationSum = Session.getInstance().getPack().getOperationSum();

        logger.info("Service currency: " + service.getCurrencyCode());
        Double rate = CurrencyConverter.findRate(service.getCurrencyCode(), service.getId());
        logger.info("Currency rate: " + rate);
        // A service with its own currency cannot be priced without a rate, so the run stops here
        // and leaves through cancel with a ContextAction before the screen is shown or the devices
        // are enabled.
        if (service.getCurrencyCode() != null && !service.getCurrencyCode().isEmpty() && rate == null) {
            ProblemNotifier.notifyProblem("Can't get currency rate: "
                    + service.getCurrencyCode());
            cancel(new ContextAction(context, 2));
            return;
        }

        // From here on localMinSum is never null; an empty Sum means there is no minimum.
        if (localMinSum == null) {
            localMinSum = new Sum();
        }

        logger.info("min sum=" + localMinSum + ", max=" + maxSum + ", operation sum=" + operationSum);

        // A fixed operation sum below the service minimum lowers the minimum to that sum, for
        // example min 100 and operation sum 50 give min 50, so the fixed sum stays payable.
        if (localMinSum != null && operationSum != null) {
            if (operationSum.compareTo(localMinSum) < 0) {
                logger.info("Fix min sum to=" + operationSum);
                localMinSum = operationSum;
            }
        }

        // The required gross sum is chosen in order: from the operation sum, else from a minimum
        // that equals the maximum, else from any non-empty minimum. It stays null when none of
        // these applies.
        Sum requireSum = null;
        if (operationSum != null && !operationSum.isEmpty()) {
            //Имеет приоритет операционная сумма
            requireSum = CommissionCalculator2.calcProviderGross(operationSum, rate,
                    nds, commission);
        }

        if (requireSum == null && localMinSum != null && localMinSum.equals(maxSum)) {
            requireSum = CommissionCalculator2.calcGrossFromMin(localMinSum, rate,
                    nds, commission);
        }

        if (requireSum == null && localMinSum != null && !localMinSum.isEmpty()) {
            requireSum = CommissionCalculator2.calcGrossFromMin(localMinSum, rate,
                    nds, commission);
        }

        if (requireSum != null) {
            logger.info("Required sum: " + requireSum);
        }
        // The listener is attached and the screen shown before the calculator and the sum
        // controller exist. The devices are enabled only after both are built, using the session's
        // current keeper.
        screen.setListener(sumScreenListener);
        context.showScreen(new KeyboardFocusContentScreen(screen));
        calculator = new CommissionDetector(service, commission, localMinSum, operationSum,
                rate, nds);
        sumController = new PaymentSumListener(screen, requireSum, operationSum,
                service, calculator, service.isAutoFinishPayment(), sumScreenListener);
        enableCashManager(Session.getInstance().getCurrentKeeper());
    }

    /**
     * Handles an exit, back or timeout intent according to the money in the keeper. An empty
     * keeper is disabled and checked again, because disable returns the latest state; if it is
     * still empty, the intent executes. For intent type 3, money that shows up only after
     * disabling re-enables the devices. Otherwise a short sum finishes as cancelled and a
     * sufficient sum asks CancelQuestionAction.
     */
    @Override
    public final void cancel(Action2 intent) {
        logger.info("Cancel was requested on payment module");
        Keeper keeper = CashManager.getInstance().getKeeper();
        // Type 0 marks a timeout; it picks the timeout dialog text and is passed on to
        // finishPayment.
        final boolean fromTimeout = intent.getType() == 0;
        if (keeper.getSum().isEmpty()) {
            logger.info("Keeper is empty. Disable cash devices");
            keeper = CashManager.getInstance().disable();
            if (keeper.getSum().isEmpty()) {
                logger.info("Keeper is empty. Process intent");
                // The keeper returned by disable is saved in the pack before the intent runs.
                Session.getInstance().getPack().setKeeper(keeper);
                intent.execute();
            } else {
                logger.info("New keeper state: " + keeper);
                if (intent.getType() == 3) {
                    logger.info("Can't do back action. Enable devices again");
                    enableCashManager(keeper);
                } else {
                    SumResult result = calculator.calculate(keeper);
                    if (!calculator.isEnough(result)) {
                        logger.info("Payment can't be processed. Cancel payment");
                        finishPayment(keeper, UserCase.Cancel, fromTimeout);
                    } else {
                        logger.info("Payment can be processed, ask question");
                        String key = fromTimeout
                                ? "Dialog.payment.timeout"
                                : "Dialog.payment.cancel";
                        // The dialog is built on the AWT event thread through invokeLater, so
                        // cancel returns before the user answers.
                        EventQueue.invokeLater(new CancelQuestionAction(this, key, keeper, fromTimeout));
                    }
                }
            }
        } else {
            logger.info("Keeper is not empty. Disable cash devices");

            // With money already present, sufficiency is judged on the keeper taken before
            // disabling, while the dialog gets the keeper that disable returns. Enough money asks
            // TimeoutQuestionAction; too little plays a sound and asks CancelContinueAction.
            SumResult result = calculator.calculate(keeper);
            if (calculator.isEnough(result)) {
                logger.info("The amount is sufficient for the payment, ask question");
                keeper = CashManager.getInstance().disable();
                String key = fromTimeout
                        ? "Dialog.payment.timeout"
                        : "Dialog.payment.cancel";
                EventQueue.invokeLater(new TimeoutQuestionAction(this, key, keeper, fromTimeout));
            } else {
                logger.info("The amount is NOT sufficient for the payment, ask question");
                keeper = CashManager.getInstance().disable();
                SoundPlayer.getInstance().play("under_min_sum.mp3");
                EventQueue.invokeLater(new CancelContinueAction(this, keeper, fromTimeout));
            }
        }
    }

    /**
     * Re-arms the cash devices so input continues from the keeper's sum, capped by maxSum, limited
     * to the environment's allowed notes and coins, and with sumController receiving events. A
     * null keeper is passed to enable as it is. This relies on environment having been set by
     * runPayment.
     */
    void enableCashManager(Keeper keeper) {
        if (keeper != null) {
            logger.info("Enable cash manager with keeper: " + keeper);
        }
        CashManager manager = CashManager.getInstance();
        if (keeper != null) {
            // the result does not affect the flag passed below
            keeper.getCashBackCards().isEmpty();
        }
        manager.enable(keeper, maxSum, environment.getAllowedNotes(),
                environment.getAllowedCoins(), sumController, 65535,
                false);
    }

    /**
     * Takes the same decision path as cancel, branch for branch.
     */
    private void processCancelIntent(Action2 intent) {
        logger.info("Cancel was requested on payment module");
        Keeper keeper = CashManager.getInstance().getKeeper();
        final boolean fromTimeout = intent.getType() == 0;
        if (keeper.getSum().isEmpty()) {
            logger.info("Keeper is empty. Disable cash devices");
            keeper = CashManager.getInstance().disable();
            if (keeper.getSum().isEmpty()) {
                logger.info("Keeper is empty. Process intent");
                Session.getInstance().getPack().setKeeper(keeper);
                intent.execute();
            } else {
                logger.info("New keeper state: " + keeper);
                if (intent.getType() == 3) {
                    logger.info("Can't do back action. Enable devices again");
                    enableCashManager(keeper);
                } else {
                    SumResult result = calculator.calculate(keeper);
                    if (!calculator.isEnough(result)) {
                        logger.info("Payment can't be processed. Cancel payment");
                        finishPayment(keeper, UserCase.Cancel, fromTimeout);
                    } else {
                        logger.info("Payment can be processed, ask question");
                        String key = fromTimeout
                                ? "Dialog.payment.timeout"
                                : "Dialog.payment.cancel";
                        EventQueue.invokeLater(new CancelQuestionAction(this, key, keeper, fromTimeout));
                    }
                }
            }
        } else {
            logger.info("Keeper is not empty. Disable cash devices");

            SumResult result = calculator.calculate(keeper);
            if (calculator.isEnough(result)) {
                logger.info("The amount is sufficient for the payment, ask question");
                keeper = CashManager.getInstance().disable();
                String key = fromTimeout
                        ? "Dialog.payment.timeout"
                        : "Dialog.payment.cancel";
                EventQueue.invokeLater(new TimeoutQuestionAction(this, key, keeper, fromTimeout));
            } else {
                logger.info("The amount is NOT sufficient for the payment, ask question");
                keeper = CashManager.getInstance().disable();
                SoundPlayer.getInstance().play("under_min_sum.mp3");
                EventQueue.invokeLater(new CancelContinueAction(this, keeper, fromTimeout));
            }
        }
    }

    /**
     * Writes the final outcome into the session pack and starts runPayout, unless the keeper is
     * empty or a child service takes over. Any userCase other than Ok is handled as a cancel.
     * fromTimeOut only reaches the log.
     */
    void finishPayment(Keeper keeper, UserCase userCase, boolean fromTimeOut) {
        logger.info("Begin process payment, action=" + userCase + ", timeout="
                + fromTimeOut);
        // An empty keeper leaves nothing to pay or return, so a problem is reported and no payout
        // runs.
        if (keeper.getSum().isEmpty()) {
            ProblemNotifier.notifyProblem("#001");
            logger.error("Double click?");
            return;
        }

        Pack pack = Session.getInstance().getPack();
        pack.setKeeper(keeper);
        SumResult result = calculator.calculate(keeper);

        // A service with a divide sum splits a single Ok payment into equal parts. Example: out
        // 250 with a divide sum of 100 gives 2, the rest of 50 raises this to 3, and the decrement
        // leaves 2 copies, so the pack holds 3 payments of 100. Out 80 gives 0, then 1, then 0
        // copies, so the pack stays single.
        if (service.getDivideSum() != null
                && !service.getDivideSum().isEmpty()) {
            if (userCase == UserCase.Ok) {
                if (pack.getPayments().size() == 1) {
                    Sum totalSum = new Sum(result.getOut());
                    Sum divSum = service.getDivideSum();
                    logger.info("Общая сумма платежа " + totalSum + ", необходимо разделить на суммы: " + divSum);
                    int count = totalSum.getBasicSum() / divSum.getBasicSum();
                    Sum rest = totalSum.divRest(divSum);
                    if (!rest.isEmpty()) {
                        count++;
                    }
                    // The existing payment counts as one of the parts, so one fewer copy is added.
                    count--;
                    Payment payment = Session.getInstance().getPack().getPayments().get(0);
                    payment.setOperationSum(divSum);
                    for (int i = 0; i < count; i++) {
                        Payment newPayment = new Payment();
                        newPayment.setData(payment.getData());
                        newPayment.setOperationSum(divSum);
                        Session.getInstance().getPack().getPayments().add(newPayment);
                    }
                    // With more than one payment, the pack now goes through the multi-payment
                    // branch below.
                    Session.getInstance().getPack().setSumDistributionType("consistent");
                }
            }
        }

        if (pack.getPayments().size() == 1) {
            logger.info("Process single operation pack");
            Payment payment = pack.getPayments().get(0);
            if (userCase == UserCase.Ok) {
                // With a fixed operation sum and change due, the money may be handed to the menu
                // item of the first child service instead.
                if (operationSum != null && result.getChange() != null
                        && !result.getChange().isEmpty()) {
                    MenuItem menuItem = null;
                    Double rate = null;
                    // Any failure while finding the child item or its rate leaves menuItem or rate
                    // null, which skips the hand-over.
                    try {
                        MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(
                                service.getChildServices().get(0).intValue(), false);
                        MenuUtils.processMenu(visitor);
                        menuItem = visitor.getMenuItem();
                        rate = CurrencyConverter.findRate(menuItem.getService().getCurrencyCode(),
                                menuItem.getService().getId());
                    } catch (Exception smE) {
                    }

                    if (menuItem != null && rate != null) {
                        logger.info("Found chind menu item: " + menuItem);

                        Sum min = null, max = null;
                        if (menuItem.getService().getMinSum() != null
                                && !menuItem.getService().getMinSum().isEmpty()) {
                            min = menuItem.getService().getMinSum();
                        }
                        if (menuItem.getService().getMaxSum() != null
                                && !menuItem.getService().getMaxSum().isEmpty()) {
                            max = menuItem.getService().getMaxSum();
                        }

                        // splitTransaction works out the sum for the child service. The hand-over
                        // happens only when its provider output is non-empty and lies within the
                        // child's min and max, where these are set.
                        SumResult dsr = CommissionCalculator2.splitTransaction(keeper.getSum(), keeper, menuItem.getCommission(), null, rate, nds);

                        boolean ask = true;
                        if (dsr.getOutProv().isEmpty()) {
                            ask = false;
                            logger.info("Derect sum empty. Skip");
                        } else if (min != null && min.compareTo(dsr.getOutProv()) > 0) {
                            ask = false;
                            logger.info("Min derect sum bigger. Skip");
                        } else if (max != null && max.compareTo(dsr.getOutProv()) < 0) {
                            ask = false;
                            logger.info("Max derect sum lower. Skip");
                        }
                        // Opening the child item ends this run: the callback runs, and neither the
                        // pack result nor the payout is set.
                        if (ask) {
                            AppEnvironment.getInstance().open(menuItem,
                                    PaymentHelper.withoutSumKey(payment.getData()));
                            cancelCallback.run();
                            return;
                        }
                    }

                    // Without a hand-over, the pack gets the normal paid result.
                    payment.setSumOut(result.getOut());
                    pack.setSumResult(result);
                    pack.setCancel(false);
                } else {
                    payment.setSumOut(result.getOut());
                    pack.setSumResult(result);
                    pack.setCancel(false);
                }
            } else {
                // Cancel returns all inserted money: income becomes change, and commission and
                // output become zero.
                result.setChange(result.getIncome());
                result.setCommission(new Sum());
                result.setOut(new Sum());
                payment.setSumOut(new Sum());
                pack.setSumResult(result);
                pack.setCancel(true);
            }
        } else {
            logger.info("Pack size: " + pack.getPayments().size());
            if (userCase == UserCase.Ok) {
                pack.setSumResult(result);
                // PackPayments spreads the result over the pack's payments; for a divided pack,
                // the distribution type was set to consistent above.
                PackPayments.distributeSum(pack, result);
                pack.setCancel(false);
            } else {
                result.setChange(result.getIncome());
                result.setCommission(new Sum());
                result.setOut(new Sum());
                PackPayments.resetPaymentSums(pack);
                pack.setSumResult(result);
                pack.setCancel(true);
            }
        }
        // Both outcomes, paid or cancelled, end in the payout with the current environment.
        runPayout(environment);
    }

    /**
     * Handles the pin popup. A non-null value is the entered pin, which goes to CbcActivationTask
     * on the cheque context. Null means the popup closed without a pin, so the devices are
     * re-enabled with currentKeeper and the popup is hidden.
     */
    final class PinCodeDialogListener implements CustomDialogListener {

        @Override
        public void onClose(Object value) {
            PaymentHelper.runIfPresent(cancelCallback);
            if (value != null) {
                String pin = (String) value;
                logger.info("Input pincode received");
                cancelCallback.run();
                context.getChequeContext().execute(new CbcActivationTask(pin));
            } else {
                logger.info("Close pincode screen");
                // currentKeeper is cleared only after it has been handed back to the cash manager.
                enableCashManager(currentKeeper);
                currentKeeper = null;
                context.getShell().showPopup(null);
            }
        }
    }

    /**
     * Requests activation of a cash-back card for the pin, limited to the room left under the
     * maximum, and applies the reply. execute runs through the cheque context; onComplete adds the
     * card to currentKeeper or posts an error dialog.
     */
    final class CbcActivationTask implements Task2 {

        private String pin;

        public CbcActivationTask(String pinCode) {
            pin = pinCode;
        }

        @Override
        public String getTitle() {
            return LocalizedMessages.get("Request.cbc.wait");
        }

        @Override
        public Object execute() {

            // The limit is the serviceLimit max when serviceLimit is set, else maxSum. Example: a
            // limit of 1000 with 300 in the keeper leaves 700 as the allowed rest; a keeper of
            // 1000 or more returns ErrSum without a request.
            Sum nominal = (serviceLimit != null) ? serviceLimit.getMaxSum() : maxSum;
            // A null or empty limit makes the activation fail with ErrSum.
            if (nominal != null && !nominal.isEmpty()) {
                if (nominal.compareTo(currentKeeper.getSum()) <= 0) {
                    logger.info("Keeper reached max sum. Return error. Max="
                            + nominal + ", keeper=" + currentKeeper.getSum());
                    return new ActivationResult(ActivationResultType.ErrSum,
                            0, null);
                }

                Sum rest = nominal.sub(currentKeeper.getSum());

                logger.info("Maximum nominal: " + nominal);
                logger.info("Allowed rest: " + rest);

                try {
                    return context.getClientInterface().
                            acivateCashBackCard(pin, new Sum(),
                            nominal.sub(currentKeeper.getSum()),
                            SequenceManager.nextValue("cbcard"));
                } catch (ConnectorException ce) {
                    // A connector failure is returned as the result rather than thrown, and
                    // onComplete reports any result that is not an ActivationResult as a network
                    // error.
                    return ce;
                }
            } else {
                logger.info("Max sum is not specify. Return error");
                return new ActivationResult(ActivationResultType.ErrSum, 0, null);
            }
        }

        @Override
        public void onComplete(Object result) {
            logger.info("Result: " + result);
            String message = null;
            if (result instanceof ActivationResult) {
                ActivationResult aResult = (ActivationResult) result;
                if (aResult.getError() == ActivationResultType.Ok) {
                    // The card's nominal is the rest reported in the reply, not the requested
                    // amount, and its reference is the operation id.
                    CashBackCard card = CashSchemeRegistry.forConfiguredCurrency().getCashBackCard();
                    card.setNominal(aResult.getRest());
                    card.setRef(aResult.getIdOperation());
                    currentKeeper.addCashBackCard(card);
                    enableCashManager(currentKeeper);
                    currentKeeper = null;
                    return;
                } else {
                    // The error text comes from the key Request.cbc.err followed by the error
                    // value's string.
                    message = LocalizedMessages.get("Request.cbc.err."
                            + aResult.getError(), environment.getLocale());
                }
            } else {
                message = LocalizedMessages.get("Request.cbc.err."
                        + ActivationResultType.ErrNetwork,
                        environment.getLocale());
            }
            // The error is shown on the event thread; currentKeeper stays set until that dialog
            // closes.
            EventQueue.invokeLater(new ErrorDialogAction(message));
        }
    }

    /**
     * Shows an activation error. Closing it, whatever the answer, re-enables the devices with
     * currentKeeper and clears it, which ends the card flow.
     */
    final class ErrorDialogAction implements Runnable {

        private String message;

        public ErrorDialogAction(String text) {
            message = text;
        }

        @Override
        public final void run() {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Error, message, 10,
                    DC.cases(1,
                    environment.getLocale()), UserCase.Ok);
            dialog.addListener(new DialogListener() {

                @Override
                public void dialogClosed(UserCase result) {
                    enableCashManager(currentKeeper);
                    currentKeeper = null;
                }
            });
            context.showDialog(dialog);
        }
    }

    /**
     * Dispatches sum screen actions. Every action first replaces cancelCallback with its callback,
     * for later use by question dialogs, finishPayment and the pin listener.
     */
    final class SumScreenListener extends ScreenAdapter {

        @Override
        public final void onAction(String actionId, Map<String, Object> data,
                Runnable callback) {
            logger.info("Action on sum screen: " + actionId);
            cancelCallback = callback;
            if (ActionType.isCbc(actionId)) {
                // A card request disables the devices and keeps the keeper in currentKeeper. If
                // the cash schema does not fit the service, judged by whether cash was inserted,
                // input resumes at once.
                currentKeeper = CashManager.getInstance().disable();
                logger.info("Keeper: " + currentKeeper);
                if (!PaymentSchemas.isCashSchemaApplicable(service,
                        !currentKeeper.getCashSum().isEmpty())) {
                    logger.info("CBC disable for this service ");
                    enableCashManager(currentKeeper);
                    if (callback != null) {
                        callback.run();
                    }
                    return;
                }
                pinCodeScreen.init(environment.getLocale());
                CustomPopupDialog dialog = new CustomPopupDialog(pinCodeScreen,
                        Math.min(30, getInactivityTimeout() - 5), null, true);
                dialog.addListener(new PinCodeDialogListener());
                context.showDialog(dialog);
            } else if (ActionType.isExit(actionId)) {
                // Exit and back both go through cancel, so inserted money is dealt with before
                // leaving.
                cancel(new ContextAction(context, 2));
            } else if (ActionType.isPrev(actionId)) {
                cancel(new RestoreAction(environment.getInputModule()));
            } else if (ActionType.isNext(actionId)) {
                logger.info("Disable devices again");
                // Next disables the devices to judge a stable sum. If nothing was inserted, input
                // resumes; if the money is enough, the payment finishes as Ok; if it is too
                // little, it may go to the child service or the change question is asked.
                Keeper keeper = CashManager.getInstance().disable();
                if (keeper.getSum().isEmpty()) {
                    logger.info("Enable devices again");
                    enableCashManager(keeper);
                    callback.run();
                } else {
                    SumResult result = calculator.calculate(keeper);
                    if (calculator.isEnough(result)) {
                        finishPayment(keeper, UserCase.Ok, false);
                    } else {
                        if (operationSum != null) {
                            MenuItem menuItem = null;
                            Double rate = null;
                            try {
                                MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(
                                        service.getChildServices().get(0).intValue(), false);
                                MenuUtils.processMenu(visitor);
                                menuItem = visitor.getMenuItem();
                                rate = CurrencyConverter.findRate(menuItem.getService().getCurrencyCode(),
                                        menuItem.getService().getId());
                            } catch (Exception e) {
                            }
                            if (menuItem != null && rate != null) {
                                logger.info("Found chind menu item: " + menuItem);

                                Sum min = null, max = null;
                                // Here the child's limits come from serviceLimit when that is set,
                                // while finishPayment uses only the child service's own limits.
                                if (serviceLimit != null) {
                                    if (serviceLimit.getMinSum() != null
                                            && !serviceLimit.getMinSum().isEmpty()) {
                                        min = serviceLimit.getMinSum();
                                    }
                                    if (serviceLimit.getMaxSum() != null
                                            && !serviceLimit.getMaxSum().isEmpty()) {
                                        max = serviceLimit.getMaxSum();
                                    }
                                } else {
                                    if (menuItem.getService().getMinSum() != null
                                            && !menuItem.getService().getMinSum().isEmpty()) {
                                        min = menuItem.getService().getMinSum();
                                    }
                                    if (menuItem.getService().getMaxSum() != null
                                            && !menuItem.getService().getMaxSum().isEmpty()) {
                                        max = menuItem.getService().getMaxSum();
                                    }
                                }

                                SumResult dsr = CommissionCalculator2.splitTransaction(keeper.getSum(), keeper, menuItem.getCommission(), null, rate, nds);

                                boolean ask = true;
                                if (dsr.getOutProv().isEmpty()) {
                                    ask = false;
                                    logger.info("Derect sum empty. Skip");
                                } else if (min != null && min.compareTo(dsr.getOutProv()) > 0) {
                                    ask = false;
                                    logger.info("Min derect sum bigger. Skip");
                                } else if (max != null && max.compareTo(dsr.getOutProv()) < 0) {
                                    ask = false;
                                    logger.info("Max derect sum lower. Skip");
                                }
                                if (ask) {
                                    // The child item is opened with the first payment's data,
                                    // without its sum key.
                                    AppEnvironment.getInstance().open(menuItem,
                                            PaymentHelper.withoutSumKey(Session.getInstance().getPack().getPayments().get(0).getData()));

                                    callback.run();
                                    return;
                                }

                            }
                        }
                        // Reached when the sum is short and no hand-over happened, including when
                        // operationSum is null.
                        EventQueue.invokeLater(new ChangeQuestionAction(
                                NtsPayModule.this, keeper, callback));
                    }
                }
            } else {
                // Unrecognised action ids are only reported, though cancelCallback has already
                // been replaced.
                ProblemNotifier.notifyProblem("Unknown action on sumscreen: "
                        + actionId);
            }
        }
    }
}
