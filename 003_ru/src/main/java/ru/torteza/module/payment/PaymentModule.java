/*
 * Drives a cash payment for one service. runPayment reads the session pack and menu item, derives
 * the minimum, maximum and operation sums (converting a provider amount through commission
 * nominals or a currency rate) and a required sum, then shows the sum screen and enables the cash
 * manager with an observer that feeds SumScreenController. Sum screen actions arrive through
 * SumScreenListener: exit and back go through cancel, next goes to processPayment, and cash-back
 * card or commission actions open popups after disabling the cash devices. handleCancelIntent uses
 * PaymentCalculator to decide whether inserted cash covers the payment, then runs the intent, asks
 * a question or settles the payment. processPayment writes the result into the pack, splitting it
 * first when the service has a divide sum, and calls runPayout.
 */
package ru.torteza.module.payment;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.util.HashMap;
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
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task2;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cash.CashSchemeRegistry;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.control.CashManager;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.cash.currency.CurrencyConverter;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.cbc.BasePinCodeScreen;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.module.PackPayments;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceLimit;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionNominal;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.connector.ConnectorException;

/**
 * Most fields are filled by runPayment, and enableCashManager reads environment, maxSum and
 * observer. Every path that re-enables the cash devices (cancel, redirect, popups) therefore
 * relies on runPayment having run first.
 */
public final class PaymentModule extends BasePaymentModule
{
    /**
     * Created once per module instance and reused for every cash-back card request;
     * SumScreenListener re-initialises it with the current locale before each display.
     */
    private BasePinCodeScreen pinCodeScreen = (BasePinCodeScreen) ComponentFactory.getInstance().createDialogPanel("cbc");

    /**
     * One listener instance is given both to the sum screen and to SumScreenController, so actions
     * from either arrive at the same SumScreenListener.
     */
    private ScreenListener screenListener = new SumScreenListener();

    Logger log;
    /**
     * Replaced on every sum screen action. It is run through PaymentHelper.runIfPresent when a
     * flow ends without paying (devices re-enabled, popup closed or refused), handing control back
     * to the sum screen.
     */
    Runnable cancelListener;

    private KeeperListener observer;
    private SumScreenController sumController;
    private PaymentCalculator calculator;
    /**
     * Holds the keeper returned by CashManager.disable while a pin code or commission popup is
     * open. The popup's closing path re-enables the devices with it and then sets it to null.
     * isAvailable also re-enables with it when it is still set.
     */
    private Keeper keeper; // for disable cash devices after error on in task

    private Sum maxSum; // maximum permitted service sum
    private Sum operationSum; // operation sum for 1 payment, calculated by paymentModule
    /**
     * Starts equal to the pack's operation sum. When it is non-null, processPayment uses it as the
     * provider amount instead of dividing the computed out sum by the rate.
     */
    private Sum providerSum; // operation sum for 1 payment, received from server
    private Sum maxPaymentSum; // maximum payment sum during operation
    private Service service;
    private ServiceLimit serviceLimit;
    /**
     * Null when CurrencyConverter finds no rate for the service currency. runPayment aborts in
     * that case if the service names a currency, and processPayment divides by it when providerSum
     * is null.
     */
    private Double currencyRate;

    /**
     * Built from the "commission" factory key. It is shown only by the commission action, and a
     * null panel makes that action just release the screen.
     */
    private CompletePanel completePanel= (CompletePanel) ComponentFactory.getInstance().createDialogPanel("commission");

    public PaymentModule(AppContext context)
    {
        super(context);

        log = Logger.getLogger("pay");
    }

    @Override
    public final int getInactivityTimeout() {
        if (service != null && calculator != null
                && service.getAutoProcessDueToInactivity() != null
                && service.getAutoProcessDueToInactivity() >= 20
                && service.getAutoProcessDueToInactivity() <= 120
                && calculator.isOutEnough(calculator.calculate(CashManager.getInstance().getKeeper()))) {
            return service.getAutoProcessDueToInactivity();
        }
        return super.getInactivityTimeout();
    }

    @Override
    public final void runPayment(Environment environment, CommonSumScreen sumScreen, KeeperListener externalObserver)
    {
        Session.getInstance().setCorrectPack(Session.getInstance().getPack());

        this.environment = environment;

        Pack pack = Session.getInstance().getPack();

        // Clears popup state from a previous run, so isAvailable does not re-enable devices with a
        // stale keeper.
        keeper = null;

        log.info("Open payment module");

        PackPayments.logPack("Payment pack", pack);

        MenuItem menuItem = environment.getMenuItem();
        // The service and commission stored in the pack take precedence over the menu item's; the
        // menu item supplies them only when the pack has none.
        service = (pack.getService() == null ? menuItem.getService() : pack.getService());

        Commission serviceCommission = (pack.getCommission() == null ? menuItem.getCommission() : pack.getCommission());

        Sum minSum = service.getMinSum();
        // Falls back to the service maximum when the pack has no maximum. In this method the value
        // is only logged.
        maxPaymentSum = pack.getMaxSum() != null ? pack.getMaxSum() : service.getMaxSum();
        // maxSum is the limit passed to the cash manager. It uses the input-screen maximum and
        // falls back to the service maximum when that is null or empty.
        maxSum = service.getMaxInputSum();
        if (maxSum == null || maxSum.isEmpty()) // если экрана ввода суммы нет
        {
            maxSum = service.getMaxSum();
        }

        operationSum = pack.getOperationSum();
        providerSum = operationSum;

        log.info("Service currency: " + service.getCurrencyCode());
        currencyRate = CurrencyConverter.findRate(service.getCurrencyCode(), service.getId());
        log.info("Currency rate: " + currencyRate);

        // A service with a non-empty currency code but no rate cannot convert sums. The problem is
        // reported, and cancel(null) returns straight to the main menu without checking inserted
        // cash.
        if (service.getCurrencyCode() != null && !service.getCurrencyCode().isEmpty() && (currencyRate == null)) {
            ProblemNotifier.notifyProblem("Can't get currency rate: " + service.getCurrencyCode());
            cancel(null);
            return;
        }

        // A negative amount from the provider is reported and the module exits to the main menu
        // before any screen or device is set up.
        if (providerSum != null && providerSum.getBasicSum() < 0) {
            ProblemNotifier.notifyProblem(environment.getMenuItem().getService().getId() + "->TransactionSumError: " + providerSum);
            context.returnToMainMenu();
            return;
        }
        // Replaced with an empty Sum so that the later compareTo, equals and isEmpty calls have an
        // object to work on.
        if (minSum == null)
        {
            minSum = new Sum();
        }

        log.info("min sum=" + minSum + ", max=" + maxSum + ", max payment sum=" + maxPaymentSum + ",max input sum=" + service.getMaxInputSum() + ", operation sum="+operationSum);

        // Conversion happens only when both a provider amount and a rate exist. A service without
        // a currency and without a rate keeps the pack's operation sum unchanged.
        if (providerSum != null && currencyRate != null) {
            log.info("");

            // проверяем можем ли использовать сумму от проводящей системы, проверяя
            // список допустимых сумм в услуге
            if (serviceCommission.getNominals() != null) {
                // Looks for a nominal whose provider amount has exactly the same basic sum. For
                // example, a provider sum with basic sum 500 matching a nominal whose provider
                // amount is 500 makes that nominal the operation sum, and the search stops at the
                // first match.
                boolean notFound = true;
                for (CommissionNominal nom : serviceCommission.getNominals()) {
                    if (nom.getProviderAmount() != null && nom.getProviderAmount().getBasicSum() == providerSum.getBasicSum()) {
                        notFound = false;
                        operationSum = new Sum(nom.getNominal());
                        break;
                    }
                }

                // Не нашлось, поэтому берем переданную от провайдеров сумму
                if (notFound) {
                    // With no matching nominal, the provider amount is scaled by the rate through
                    // Sum.mul, the same as when the commission has no nominal list.
                    operationSum = providerSum.mul(currencyRate.doubleValue());
                }
            }
            //Константное значение в рублях в валюте сервиса берем и так и так. а вот валюта отличается
            else{
                operationSum = providerSum.mul(currencyRate.doubleValue());
            }
        }

        // A fixed operation sum below the service minimum lowers the minimum, so the calculator
        // does not reject it. For example, min 100 with operation 50 sets min to 50.
        if (minSum != null && operationSum != null && operationSum.compareTo(minSum) < 0)
        {
            log.info("Fix min sum to=" + operationSum);
            minSum = operationSum;
        }

        // requiredSum is chosen by priority: the operation sum if non-empty, then the fixed sum
        // when min equals max, then a non-empty minimum. Each is run through calcTradeCommission
        // for "CASH", and it stays null if none applies.
        Sum requiredSum = null;

        if (operationSum != null && !operationSum.isEmpty()) {
            requiredSum = CommissionCalculator.calcTradeCommission(operationSum, serviceCommission, service.getCommission(),
                    environment.getDateOfStartPayment(), "CASH", menuItem.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee());
        }

        // сумма как max input sum
        if (requiredSum == null && minSum.equals(maxSum)) {
            requiredSum = CommissionCalculator.calcTradeCommission(minSum, serviceCommission, service.getCommission(),
                    environment.getDateOfStartPayment(), "CASH", menuItem.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee());
        }

        // минимальная сумма - на случай если минимум и максимум задается как
        // [0,max input sum]
        if (requiredSum == null && minSum != null && !minSum.isEmpty()) {
            requiredSum = CommissionCalculator.calcTradeCommission(minSum, serviceCommission, service.getCommission(),
                    environment.getDateOfStartPayment(), "CASH", menuItem.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee());
        }

        if (requiredSum != null) {
            log.info("Required sum: " + requiredSum);
        }

        // The listener is attached before the screen is shown, so actions fired right after
        // display are not lost.
        sumScreen.setListener(screenListener);
        context.showScreen(new KeyboardFocusContentScreen(sumScreen));

        // The calculator receives the possibly lowered minSum and the converted operationSum.
        // These are the limits it uses later for isOutEnough checks.
        calculator = new PaymentCalculator(service, serviceCommission, minSum, maxSum, operationSum, environment.getDateOfStartPayment(),null,menuItem.isIgnoreMinMaxCommission(),pack.getProviderFee());
        sumController = new SumScreenController(sumScreen, operationSum, requiredSum, service,
                calculator, service.isAutoFinishPayment(), screenListener);

        // The proxy forwards keeper events to the controller and to the caller's observer, so both
        // see each inserted note or coin.
        observer = new KeeperObserverProxy(sumController, externalObserver);

        // Enables devices with the session's current keeper, so cash already collected earlier in
        // the session carries over into this payment.
        enableCashManager(Session.getInstance().getCurrentKeeper());
    }


    @Override
    public final void cancel(Action2 intent)
    {
        if (intent != null)
        {
            handleCancelIntent(intent);
        } else
        {
            context.returnToMainMenu();
        }
    }

    @Override
    public final boolean canRedirect()
    {
        Keeper currKeeper = CashManager.getInstance().getKeeper();
        log.info("canRedirect: Request for permission to redirect from PaymentModule");
        if (currKeeper == null || currKeeper.getSum().isEmpty())
        {
            log.info("canRedirect: Keeper is empty. Disable cash devices");
            Keeper keeper = CashManager.getInstance().disable();
            if (keeper == null || keeper.getSum().isEmpty())
            {
                log.info("canRedirect: Keeper is empty. Process redirect");
                return true;
            }
            log.info("canRedirect: Current keeper is not empty");
            enableCashManager(keeper);
            return false;
        }
        log.info("canRedirect: Current keeper is not empty. Skip redirect");
        return false;
    }

    private void enableCashManager(Keeper keeper)
    {
        if (keeper != null)
        {
            log.info("Enable cash manager with keeper: " + keeper);
        }
        if (keeper != null)
        {
            keeper.getCashBackCards().isEmpty();
        }
        CashManager.getInstance().enable(
                keeper,
                // минимальная и максимальная сумма описаны в PaymentModule
                maxSum,
                environment.getAllowedNotes(),
                environment.getAllowedCoins(),
                observer,
                65535,
                false
        );
    }

    @Override
    public final synchronized boolean isAvailable()
    {
        log.info("Try to cancel payment module");
        if (keeper != null)
        {
            enableCashManager(keeper);
        }
        Keeper keeper = CashManager.getInstance().disable();
        if (keeper.getSum().isEmpty())
        {
            return true;
        }
        log.info("Can't invoke CancelRequest");
        enableCashManager(keeper);
        return false;
    }

    private synchronized void handleCancelIntent(Action2 intent)
    {
        log.info("Cancel was requested on payment module");
        Keeper currKeeper = CashManager.getInstance().getKeeper();
        final boolean timeout = intent.getType() == 0;
        // The keeper is checked again after disable because cash can be inserted between getKeeper
        // and disable.
        if (currKeeper.getSum().isEmpty()) {
            log.info("Keeper is empty. Disable cash devices");
            Keeper keepNew = CashManager.getInstance().disable();
            if (keepNew.getSum().isEmpty()) {
                log.info("Keeper is empty. Process intent");
                // The empty keeper is stored in the pack before the intent runs.
                Session.getInstance().getPack().setKeeper(keepNew);
                try {
                    // With an active card module session, its cash requirements are cancelled and
                    // the card module fires the cancel. Any throwable there falls back to
                    // executing the intent directly.
                    if (CardModuleStore.getInstance().getSession() == null) {
                        intent.execute();
                    } else {
                        CardModuleStore.getInstance().cancelCashRequire();
                        CardModuleStore.getInstance().cancelBankCashRequire();
                        CardModuleStore.getInstance().fireOutCancel(intent);
                    }
                } catch (Throwable e) {
                    intent.execute();
                }
            } else {
                log.info("New keeper state: " + keepNew);
                // For type 3 intents, cash that arrived during disable is kept: devices are
                // re-enabled and the screen is released instead of carrying out the intent.
                if (intent.getType() == 3) {
                    log.info("Can't do back action. Enable devices again");
                    enableCashManager(keepNew);
                    PaymentHelper.runIfPresent(cancelListener);
                    return;
                }
                // The do-while runs its body once. break exits after either auto-processing on
                // timeout or scheduling the question dialog, and the method then returns.
                if ((calculator.isOutEnough(calculator.calculate(keepNew)))) {
                    do {
                        // Here only a non-null auto-process value is required. The 20..120 range
                        // applied in getInactivityTimeout is not checked.
                        if (timeout && service != null && service.getAutoProcessDueToInactivity() != null) {
                            log.info("Exit by timeout, but payment can be processed. Process payment without question.");
                            processPayment(keepNew, UserCase.Ok, true);
                            break;
                        }
                        log.info("Payment can be processed, ask question");
                        final String ruDialog = (timeout ? "Dialog.payment.timeout" : "Dialog.payment.cancel");
                        final Keeper keeper = keepNew;
                        // The dialog is built on the AWT event thread with a 20 second timeout and
                        // Ok as the default case.
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                        DialogType.Question,
                                        LocalizedMessages.get(ruDialog, environment.getLocale()),
                                        20,
                                        DC.cases(5, environment.getLocale()),
                                        UserCase.Ok
                                );
                                dialog.addListener(new DialogListener() {
                                    @Override
                                    public void dialogClosed(UserCase userCase) {
                                        log.info("User make choise " + userCase);
                                        // Only Cancel settles the payment, and it goes to
                                        // processPayment as a cancellation that returns the income
                                        // as change. Any other choice re-enables the devices so
                                        // the customer can keep paying.
                                        if (userCase == UserCase.Cancel)
                                        {
                                            log.info("Process cancel");
                                            processPayment(keeper, userCase, timeout);
                                        } else
                                        {
                                            log.info("Enable devices again");
                                            enableCashManager(keeper);
                                            PaymentHelper.runIfPresent(cancelListener);
                                        }
                                    }
                                });
                                dialog.show(context.getShell());
                            }
                        });
                        break;
                    }
                    while (true);
                    return;
                }
                // Cash that does not cover the payment is returned as change through a cancelled
                // settlement, without asking.
                log.info("Payment can't be processed. Cancel payment");
                processPayment(keepNew, UserCase.Cancel, timeout);
            }
        } else {
            log.info("Keeper is not empty. Disable cash devices");

            // Sufficiency is judged on the keeper read before disable, while the keeper returned
            // by disable is the one settled.
            if (calculator.isOutEnough(calculator.calculate(currKeeper))) {
                Keeper keeper = CashManager.getInstance().disable();
                if (timeout && service != null && service.getAutoProcessDueToInactivity() != null) {
					log.info("Exit by timeout, but payment can be processed. Process payment without question.");
                    processPayment(keeper, UserCase.Ok, true);
                    return;
                }
                log.info("The amount is sufficient for the payment, ask question");
                final String ruDialog = timeout ? "Dialog.payment.timeout" : "Dialog.payment.cancel";
                final Keeper keeper2 = keeper;
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                DialogType.Question,
                                LocalizedMessages.get(ruDialog, environment.getLocale()),
                                20,
                                DC.cases(4, environment.getLocale()),
                                UserCase.Ok
                        );
                        dialog.addListener(new DialogListener() {
                            @Override
                            public void dialogClosed(UserCase userCase) {
                                log.info("User make choise " + userCase);
                                // Every choice is passed through unchanged. processPayment pays
                                // only for Ok and treats any other case, including a dialog
                                // timeout that returns something else, as a cancellation.
                                processPayment(keeper2, userCase, timeout);
                            }
                        });
                        dialog.show(context.getShell());
                    }
                });
            } else {
				log.info("The amount is NOT sufficient for the payment, ask question");
                final Keeper keeper = CashManager.getInstance().disable();
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                                DialogType.Question,
								LocalizedMessages.get("Dialog.payment.cancel.continue", environment.getLocale()),
                                20,
                                DC.cases(5, environment.getLocale()),
                                UserCase.Cancel
                        );
                        dialog.addListener(new DialogListener() {
                            @Override
                            public void dialogClosed(UserCase userCase) {
								log.info("User make choise " + userCase);
                                if (userCase == UserCase.Cancel) {
									log.info("Disable cash devices");
                                    processPayment(keeper, userCase, timeout);
                                } else {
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

    private void processPayment(Keeper keeper, UserCase userCase, boolean timeout)
    {
        log.info("Begin process payment, action=" + userCase + ", timeout=" + timeout);
        //добавим купюры в служебную инфу, нужно сразу, поэтому выполним немедленно
        ServiceZReportStorage.getInstance().getCurrentSnapshot().addZCashSum(keeper);

        // An empty keeper stops here without payout. The error log treats it as a repeated
        // trigger.
        if (keeper.getSum().isEmpty()) {
            // кошелек пустой
            ProblemNotifier.notifyProblemOnce("#001");
            log.error("Double click?");
            return;
        }

        // Timeout flag and keeper are stored in the pack before the sums, and calc is recomputed
        // from this keeper rather than taken from earlier checks.
        Pack pack = Session.getInstance().getPack();
        pack.setTimeout(timeout);
        pack.setKeeper(keeper);
        SumResult calc = calculator.calculate(keeper);

        if (userCase == UserCase.Ok) {
            // The provider amount is the server sum when there is one. Otherwise it is the
            // computed out sum divided by the rate, which converts it back into the provider's
            // currency.
            if (providerSum != null)
                calc.setOutProv(providerSum);
            else
                calc.setOutProv(calc.getOut().div(currencyRate));
        }


        //Деление суммы - проверка и установка параметров
        // Условие в придачу: только одна операция
        if (service.getDivideSum() != null
                && !service.getDivideSum().isEmpty()
                && userCase == UserCase.Ok
                && pack.getPayments().size() == 1)
        {
            // Splitting applies only to a paid single-payment pack. Example: out 2500, divide sum
            // 1000 gives 2500/1000 = 2, the remainder 500 is non-empty so 3, minus the existing
            // payment leaves 2 added payments. Each of the three gets an operation sum of 1000.
            Sum serviceSum = new Sum(calc.getOut());
            Sum divideSum = service.getDivideSum();
            log.info("Общая сумма платежа " + serviceSum + ", необходимо разделить на суммы: " + divideSum);
            //number of operations = amount/divideSum
            int additionalOperationsAmount = serviceSum.getBasicSum() / divideSum.getBasicSum();
            //with rest? yes - add operation no - don't add
            if (!serviceSum.divRest(divideSum).isEmpty()) additionalOperationsAmount++;
            //first operation already exists in pack
            additionalOperationsAmount--;
            // The first payment in the pack is reused as the first part. Its operation sum is
            // overwritten with the divide sum.
            Payment mainPayment = Session.getInstance().getPack().getPayments().get(0);
            //first operations amount = divide
            mainPayment.setOperationSum(divideSum);
            for (int i = 0; i < additionalOperationsAmount; i++) {
                Payment addOperation = new Payment();
                // Each added payment receives the main payment's data object, so all parts carry
                // the same payment details.
                addOperation.setData(mainPayment.getData());
                addOperation.setOperationSum(divideSum);
                Session.getInstance().getPack().getPayments().add(addOperation);
            }
            // After splitting, the pack has several payments, so the multi-payment branch below
            // distributes calc over them using this distribution type.
            Session.getInstance().getPack().setSumDistributionType("consistent");
        }

        // The size is read after any split, so a just-divided pack follows the distribution
        // branch.
        if (pack.getPayments().size() == 1)
        {
            log.info("Process single operation pack");

            Payment payment = pack.getPayments().get(0);

            if (userCase == UserCase.Ok)
            {
                // The single payment's out sum and the pack's result come from the same calc
                // object.
                payment.setSumOut(calc.getOut());

                pack.setSumResult(calc);
                pack.setCancel(false);
            } else
            {
                // A refund returns the full income as change, with commission and out sum set to
                // empty sums so nothing is paid to the service.
                calc.setChange(calc.getIncome());
                calc.setCommission(new Sum() );
                calc.setOut(new Sum());

                payment.setSumOut(new Sum());
                pack.setSumResult(calc);

                pack.setCancel(true);
            }
        } else
        {
            log.info("Pack size: " + pack.getPayments().size());
            if (userCase == UserCase.Ok)
            {
                pack.setSumResult(calc);
                // The result is set on the pack before PackPayments.distributeSum spreads it
                // across the payments.
                PackPayments.distributeSum(pack, calc);

                pack.setCancel(false);
            } else
            {
                calc.setChange(calc.getIncome());
                calc.setCommission(new Sum());
                calc.setOut(new Sum());

                // Payment sums are reset so no part of a cancelled multi-payment pack keeps an out
                // sum.
                PackPayments.resetPaymentSums(pack);
                pack.setSumResult(calc);

                pack.setCancel(true);
            }
        }

        // Runs for both paid and cancelled packs. The pack's cancel flag tells the payout which
        // one it is.
        runPayout(environment);
    }

    /**
     * Shows an error dialog with a 10 second timeout. Closing it re-enables the devices with the
     * keeper held during the popup and clears that field. It is posted through
     * EventQueue.invokeLater.
     */
    final class ErrorDialogTask implements Runnable
    {
        private String message;

        public ErrorDialogTask(String message)
        {
            this.message = message;
        }

        @Override
        public final void run()
        {
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Error,
                    message,
                    10,
                    DC.cases(1, environment.getLocale()),
                    UserCase.Ok);

            dialog.addListener(new DialogListener()
            {
                @Override
                public void dialogClosed(UserCase userCase)
                {
                    enableCashManager(keeper);
                    keeper = null;
                }
            });

            context.showDialog(dialog);
        }
    }

    /**
     * Requests activation of a cash-back card for a pin code. execute computes the remaining room
     * below the limit and calls the client interface; onComplete adds the card to the held keeper
     * or shows an error.
     */
    final class CashBackCardTask implements Task2
    {
        private String pinCode;
        private PaymentModule outer;

        public CashBackCardTask(String pinCode)
        {
            this.outer = PaymentModule.this;
            this.pinCode = pinCode;
        }

        @Override
        public final String getTitle()
        {
            return LocalizedMessages.get("Request.cbc.wait");
        }

        @Override
        public final Object execute()
        {
            // The limit comes from serviceLimit when that is set, otherwise from maxSum.
            Sum serviceMaxSum = outer.serviceLimit != null ? outer.serviceLimit.getMaxSum() : outer.maxSum;
            // With no limit, or a held keeper already at or above it, the task returns an ErrSum
            // result without contacting the server.
            if (serviceMaxSum == null || serviceMaxSum.isEmpty())
            {
                outer.log.info("Max sum is not specify. Return error");
                return new ActivationResult(ActivationResultType.ErrSum, 0, null);
            } else if (serviceMaxSum.compareTo(outer.keeper.getSum()) <= 0)
            {
                outer.log.info("Keeper reached max sum. Return error. Max="
                        + serviceMaxSum + ", keeper=" + outer.keeper.getSum());
                return new ActivationResult(ActivationResultType.ErrSum, 0, null);
            }

            // The remaining room is limit minus held cash. For example, a 15000 limit with 10000
            // in the keeper allows a card of up to 5000.
            Sum rest = serviceMaxSum.sub(outer.keeper.getSum());
            outer.log.info("Maximum nominal: " + serviceMaxSum);
            outer.log.info("Allowed rest: " + rest);

            try
            {
                // Each request takes the next "cbcard" sequence value. A ConnectorException is
                // returned rather than thrown, so onComplete sees a non-ActivationResult and
                // reports a network error.
                return outer.context.getClientInterface().acivateCashBackCard(pinCode, new Sum(),
                        serviceMaxSum.sub(outer.keeper.getSum()), SequenceManager.nextValue("cbcard"));
            } catch (ConnectorException e)
            {
                return e;
            }
        }

        @Override
        public final void onComplete(Object object)
        {
            outer.log.info("Result: " + object);
            String message = null;

            if (object instanceof ActivationResult)
            {
                ActivationResult result = (ActivationResult) object;
                if (result.getError() == ActivationResultType.Ok)
                {
                    CashBackCard backCard = CashSchemeRegistry.forConfiguredCurrency().getCashBackCard();
                    backCard.setNominal(result.getRest());
                    backCard.setRef(result.getIdOperation());

                    outer.keeper.addCashBackCard(backCard);

                    outer.enableCashManager(outer.keeper);
                    outer.keeper = null;
                    return;
                } else
                {
                    message = LocalizedMessages.get("Request.cbc.err."
                            + result.getError(), outer.environment.getLocale());
                }
            } else
            {
                message = LocalizedMessages.get("Request.cbc.err."
                        + ActivationResultType.ErrNetwork, outer.environment.getLocale());
            }

            // Ошибка
            EventQueue.invokeLater(outer.new ErrorDialogTask(message));
        }
    }

    /**
     * Listens to both the pin code popup and the commission popup. A non-null result is cast to
     * String and used as a pin code; null means the popup was closed.
     */
    final class PinCodeListener implements CustomDialogListener
    {
        private PaymentModule outer;

        private PinCodeListener()
        {
            this.outer = PaymentModule.this;
        }

        @Override
        public void onClose(Object object)
        {
            PaymentHelper.runIfPresent(outer.cancelListener);
            if (object != null)
            {
                String pinCode = (String) object;
                outer.log.info("Input pincode");
                PaymentHelper.runIfPresent(outer.cancelListener);
                // Devices stay disabled while the task runs. onComplete or the error dialog
                // re-enables them.
                outer.context.getChequeContext().execute(outer.new CashBackCardTask(pinCode));
            } else
            {
                outer.log.info("Close pincode screen");
                PaymentHelper.runIfPresent(outer.cancelListener);
                // Closing without a result restores the devices with the held keeper, clears it
                // and removes the popup.
                outer.enableCashManager(outer.keeper);
                outer.keeper = null;
                outer.context.getShell().showPopup(null);
            }
        }
    }

    /**
     * Routes sum screen actions by type. Every branch that disables the devices either settles the
     * payment or stores the keeper for a popup that re-enables them later.
     */
    final class SumScreenListener extends ScreenAdapter
    {
        private PaymentModule outer;

        private SumScreenListener()
        {
            this.outer = PaymentModule.this;
        }

        @Override
        public final void onAction(String action, Map<String, Object> data, Runnable cancelListener)
        {
            try
            {
                outer.log.info("Action on sum screen: " + action);
                // Stored so later dialog and popup handlers can release the sum screen.
                outer.cancelListener = cancelListener;

                if (ActionType.isCbc(action))
                {
                    // Devices are disabled before the pin code popup so no cash is accepted while
                    // a card is requested. The keeper is kept for re-enabling.
                    outer.keeper = CashManager.getInstance().disable();
                    outer.log.info("Keeper: " + outer.keeper);
                    // Whether the cash-back scheme applies depends on the service and on whether
                    // the held keeper contains cash. When it does not apply, the devices are
                    // restored at once.
                    if (!PaymentSchemas.isCashSchemaApplicable(outer.service, !outer.keeper.getCashSum().isEmpty()))
                    {
                        outer.log.info("CBC disable for this service ");
                        outer.enableCashManager(outer.keeper);
                        PaymentHelper.runIfPresent(cancelListener);
                    } else
                    {
                        outer.pinCodeScreen.init(outer.environment.getLocale());

                        // The popup timeout stays below the module's inactivity timeout. For
                        // example, an inactivity timeout of 60 gives 40, and 30 gives 25.
                        CustomPopupDialog popup = new CustomPopupDialog(outer.pinCodeScreen, Math.min(40, outer.getInactivityTimeout() - 5), null, true);
                        popup.addListener(outer.new PinCodeListener());
                        outer.context.showDialog(popup);
                    }
                } else if (ActionType.isExit(action))
                {
                    // Exit and back build different intents, and both go through cancel so
                    // inserted cash is settled first.
                    outer.cancel(new ContextAction(outer.context, 2));
                } else if (ActionType.isPrev(action))
                {
                    outer.cancel(new RestoreAction(outer.environment.getInputModule()));
                } else if (ActionType.isNext(action))
                {
                    // Next disables the devices and pays with whatever the keeper holds.
                    // Sufficiency is not re-checked here.
                    Keeper keeper = CashManager.getInstance().disable();
                    outer.processPayment(keeper, UserCase.Ok, false);
                } else if (ActionType.isCommission(action))
                {
                    if (outer.completePanel == null) {
                        PaymentHelper.runIfPresent(cancelListener);
                        return;
                    }
                    // The result and keeper sum are computed before disabling, and the map passes
                    // them to the commission panel together with the environment, pack, screen
                    // data and personal numbers.
                    SumResult sr = outer.calculator.calculate(CashManager.getInstance().getKeeper());
                    Map<String, Object> p = new HashMap<String, Object>();
                    p.put("env", outer.environment);
                    p.put("sr", sr);
                    p.put("pack", Session.getInstance().getPack());
                    if (CashManager.getInstance().getKeeper() != null)
                    {
                        p.put("keeper-sum", CashManager.getInstance().getKeeper().getSum());
                    }
                    p.put("screen-data", data);
                    p.put("pernumbers", ReferenceManager.getInstance().getPersonalNumbers(outer.environment.getMenuItem().getService()));
                    CompleteInit init = new CompleteInit(
                            null,
                            outer.environment.getMenuItem().getService(),
                            outer.environment.getMenuItem().getCommission(),
                            sr, p,
                            outer.environment.getLocale(),
                            outer.environment.getDateOfStartPayment(),
                            "CASH",
                            outer.environment.getMenuItem(),
                            outer.environment.getAllowedNotes(),
                            outer.environment.getAllowedCoins()
                    );
                    outer.completePanel.init(init);

                    // Devices are disabled only after the panel is initialised. The keeper is held
                    // for PinCodeListener, which re-enables them when the popup closes.
                    outer.keeper = CashManager.getInstance().disable();
                    CustomPopupDialog popup = new CustomPopupDialog(outer.completePanel, Math.min(30, outer.getInactivityTimeout() - 5));
                    popup.addListener(outer.new PinCodeListener());
                    outer.context.showDialog(popup);
                } else {
                    // Unrecognised actions are reported once, and the screen is not released.
                    ProblemNotifier.notifyProblemOnce("Unknown action on sumscreen: " + action);
                }
            } catch (Exception e)
            {
                // Any exception from an action is only logged. The cancel listener is not run on
                // this path.
                outer.log.error(e, e);
            }
        }

    }
}
