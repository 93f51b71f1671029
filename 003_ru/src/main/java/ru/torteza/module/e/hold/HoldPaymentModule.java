/*
 * Runs a payment that first covers any shortfall between the required sum (operation plus
 * commission) and the cash already in the session keeper by asking the server to hold the missing
 * amount. runPayment computes the required sum and builds the PaymentCalculator. If the keeper
 * already covers the sum, it calls processHoldResponse directly with null; otherwise it submits a
 * HoldTask, whose listener either continues to processHoldResponse or shows an error dialog.
 * processHoldResponse adds the held amount to the keeper, records the hold session, calculates and
 * distributes the sums, then starts payout. Authorization data comes from the first payment's data
 * map under "#ps-auth-" keys, and runPayment must set the environment and calculator fields before
 * processHoldResponse runs.
 */
package ru.torteza.module.e.hold;

import i18n.LocalizedMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.action.Action2;
import ru.torteza.action.RestoreAction;
import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.LogChannels;
import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.hold.HoldResult;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.hold.HoldSession;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.KeeperListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.PackPayments;
import ru.torteza.module.payment.BasePaymentModule;
import ru.torteza.module.payment.PaymentCalculator;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.PaymentSource;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ws.stub.HoldResponse;

/**
 * Payment module that requests a hold before processing the payment.
 */
public final class HoldPaymentModule extends BasePaymentModule {
    
    private static final Logger LOG = LogChannels.payLogger;
    /**
     * Prefix that marks payment data entries carrying hold authorization inputs; getAuthValue
     * lookups and collectAuthInputs both depend on it.
     */
    private static final String AUTH_PREFIX = "#ps-auth-";
    /**
     * Keys left after the prefix is stripped; collectAuthInputs removes these two so the PMA and
     * token travel only as dedicated hold arguments.
     */
    private static final String PMA_KEY = "pma";
    private static final String TOKEN_KEY = "token";
    /**
     * Payment source sent with every hold request; after a successful hold its id is also stored
     * as the pack's payment tool.
     */
    private static final PaymentSource AUTH_SOURCE;
    static {
        // Set once when the class loads, so a currency change in system properties after that is
        // not picked up; "RUB" is used when no currency is configured.
        AUTH_SOURCE = new PaymentSource();
        AUTH_SOURCE.setId((short) 11);
        String currency = SystemProperties.getCurrency();
        if (currency == null) {
            currency = "RUB";
        }
        AUTH_SOURCE.setCurrency(currency);
    }

    /**
     * Built in runPayment before any hold is requested, and used later in processHoldResponse once
     * the keeper holds its final sum.
     */
    private PaymentCalculator calculator;

    public HoldPaymentModule(AppContext context) {
        super(context);
    }

    @Override
    protected final void runPayment(final Environment environment, CommonSumScreen sumScreen, KeeperListener externalObserver) {
        // Stored in a field because showError and processHoldResponse, which may run later from
        // the task callback, read the locale, menu item and input module from it.
        this.environment = environment;
        context.addModuleListener(this);

        final Pack pack = Session.getInstance().getPack();
        PackPayments.logPack("Payment pack", pack);

        Sum requiredSum = calculateRequiredSum();
        Keeper keeper = Session.getInstance().getCurrentKeeper();

        boolean holdNotNeeded = false;
        
        // Example: required 150 with 100 in the keeper gives a hold request for 50, while 200 in
        // the keeper skips the hold. If the required sum is null (no operation sum) or there is no
        // keeper, the hold is requested for the unreduced required sum.
        if (requiredSum != null && keeper != null) {
            if (requiredSum.compareTo(keeper.getSum()) <= 0) {
                holdNotNeeded = true;
            } else {
                requiredSum = requiredSum.sub(keeper.getSum());
            }
        }

        // Build calculator to calculate commission
        // after get real keeper from hold response
        this.calculator = buildCalculator();

        LOG.info("Keeper sum: " + (keeper == null ? "-" : keeper.getSum()));
        LOG.info("Sum opr: " + pack.getOperationSum());
        LOG.info("Sum required: " + requiredSum);

        // The PMA is mandatory for a hold request; when it is missing or empty and a hold is
        // needed, an error dialog is shown and no request is made.
        String pma = getAuthValue(HoldPaymentModule.AUTH_PREFIX + "pma");
        LOG.info("PMA: " + pma);

        if (holdNotNeeded) {
            LOG.info("Hold request is not needed");
            // There is enough money so it is no need to process hold request
            processHoldResponse((HoldResponse)null);
        } else {
            if (pma == null || pma.isEmpty()) {
                LOG.error("PMA is not found");
                showError(LocalizedMessages.get("Module.payment.lending.attr.not-found", environment.getLocale()),
                          new RestoreAction(environment.getInputModule()));
            } else {
                LOG.info("Do hold request");

                // A service set on the pack takes precedence over the menu item's service,
                // matching calculateRequiredSum and buildCalculator.
                Service service = pack.getService() == null ? environment.getMenuItem().getService() : pack.getService();
                short serviceId = (short) service.getId();

                String token = getAuthValue(HoldPaymentModule.AUTH_PREFIX + "token");

                // The task runs through the cheque context, and its onComplete drives one of the
                // two listener methods below.
                context.getChequeContext().execute(
                    new HoldTask(HoldPaymentModule.AUTH_SOURCE,
                                 requiredSum,
                                 serviceId,
                                 pma, token, collectAuthInputs(),
                                 environment.getLocale(),
                                 context,
                                 new HoldListener() {
                        @Override
                        public void onHoldResponse(HoldResponse restClient) {
                            processHoldResponse(restClient);
                        }

                        /**
                         * Shows error dialog.
                         */
                        @Override
                        public void onHoldResult(HoldResult result) {
                            LOG.info("Hold end with error. Result: " + result);
                            // Only an insufficient-balance result gets its own message; any other
                            // result, including null for a request that failed on every attempt,
                            // shows the common error.
                            if (result != null && result == HoldResult.INSUFFICIENT_BALANCE) {
                                showError(LocalizedMessages.get("Module.payment.lending.hold.error.insufficient-balance", environment.getLocale()),
                                          new RestoreAction(environment.getInputModule()));
                            } else {
                                showError(LocalizedMessages.get("Module.payment.lending.hold.error.common", environment.getLocale()),
                                          new RestoreAction(environment.getInputModule()));
                            }
                        }
                    })
                );
            }
        }
    }

    /**
     * Closing the dialog with any result calls cancel with the given intent, which for all callers
     * here restores the input module.
     */
    private void showError(String msg, final Action2 intent) {
        LOG.info("Show error dialog");
        DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error, msg, 10,
                                                                      DC.cases(8, environment.getLocale()), UserCase.Ok);
        ds.addListener(new DialogListener() {
            @Override
            public void dialogClosed(UserCase result) {
                cancel(intent);
            }
        });
        context.showDialog(ds);
    }

    /**
     * Process payment on hold result. There are two scenarios:
     * 1. Balance is bigger than operation sum and it is no need to do hold.
     * 2. Do hold request and result is success.
     * @param response Hold response contains info about hold request and result.
     */
    private synchronized void processHoldResponse(HoldResponse response) {
        LOG.info("Begin process payment");

        Pack pack = Session.getInstance().getPack();
        Keeper keeper = Session.getInstance().getCurrentKeeper();
        // A keeper is created when none exists, so the pack and calculator always get one even if
        // no cash was inserted.
        if (keeper == null) {
            keeper = new Keeper();
            Session.getInstance().setCurrentKeeper(keeper);
        }

        pack.setKeeper(keeper);

        if (response != null) {
            // The held amount is added to the keeper as payback, so the keeper now covers the
            // required sum; intValue drops any fractional part of the held sum.
            keeper.addPayback(new Sum(response.getHoldedSum().intValue()), false);

            ArrayList<HoldSession> holdSessions = new ArrayList<HoldSession>();
            // The session id here is the one HoldTask set on the response before returning it.
            holdSessions.add(new HoldSession(response.getSession(), response.getResult()));

            pack.setHoldSessions(holdSessions);
            pack.setPaymentTool(AUTH_SOURCE.getId());

            // Store hold session
            Session.getInstance().flush();
        }

        // The calculator works from the keeper's sum, which now includes the held amount.
        SumResult sums = calculator.calculate(keeper);

        LOG.info("Result sums: " + sums);
        pack.setSumResult(sums);
        pack.setCancel(false);

        // A single payment gets the whole out sum directly, while a multi-payment pack has the
        // sums spread across its payments.
        if (pack.getPayments().size() == 1) {
            LOG.info("Process single operation pack");
            // Single operation payment (not pack)
            Payment p = pack.getPayments().get(0);
            p.setSumOut(sums.getOut());
        } else {
            LOG.info("Pack size: " + pack.getPayments().size());
            PackPayments.distributeSum(pack, sums);
        }

        Session.getInstance().flush();
        runPayout(environment);
    }

    @Override
    public final void cancel(Action2 intent) {
        if (intent != null) {
            intent.execute();
        } else {
            context.returnToMainMenu();
        }
    }

    /**
     * Looks only at the first payment: an InputElement yields its original value, a String is
     * returned as is, and any other type or a missing key gives null.
     */
    private static String getAuthValue(String inputKey) {
        String res = null;

        Pack pack = Session.getInstance().getPack();
        if (pack.getPayments() != null && pack.getPayments().get(0) != null) {
            Payment p = pack.getPayments().get(0);
            Map<String, Object> data = p.getData();
            if (data != null) {
                Object obj = data.get(inputKey);
                if (obj instanceof InputElement) {
                    InputElement input = (InputElement) obj;
                    res = input.getOriginalValue();
                } else if (obj instanceof String) {
                    res = (String) obj;
                }
            }
        }

        return res;
    }

    /**
     * Copies each prefixed InputElement and strips the prefix from both the map key and the
     * element key, so "#ps-auth-phone" becomes "phone". String values are skipped, and the copy
     * leaves the payment data untouched.
     */
    private static Map<String, InputElement> collectAuthInputs() {
        Map<String, InputElement> res = new HashMap<String, InputElement>();
        Pack pack = Session.getInstance().getPack();
        if (pack.getPayments() != null && pack.getPayments().get(0) != null) {
            Payment p = pack.getPayments().get(0);
            Map<String, Object> data = p.getData();
            if (data != null) {
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    if (entry.getKey().startsWith(AUTH_PREFIX) && entry.getValue() instanceof InputElement) {
                        InputElement element = new InputElement((InputElement)entry.getValue());
                        element.setKey(element.getKey().replace(AUTH_PREFIX, ""));
                        res.put(entry.getKey().replace(AUTH_PREFIX, ""), element);
                    }
                }
            }
        }

        // PMA and TOKEN are service keys and must be excluded.
        res.remove(PMA_KEY);
        res.remove(TOKEN_KEY);

        return res;
    }

    /**
     * Returns null when the operation sum is null or empty. Otherwise the total comes from
     * calculateFromPack, and for services with divided group commission it is replaced by the
     * minimum commission list calculated over the operation sum split by the divide sum.
     */
    private Sum calculateRequiredSum() {
        Pack pack = Session.getInstance().getPack();
        Sum requiredSum = null;

        Sum opr = pack.getOperationSum();
        if (opr != null && !opr.isEmpty()) {
            MenuItem item = environment.getMenuItem();
            Service service = pack.getService() == null ? item.getService() :
                                                          pack.getService();
            Commission commission = pack.getCommission() == null ? item.getCommission() :
                                                                   pack.getCommission();
            Sum min = pack.getMinSum() != null ? pack.getMinSum() : service.getMinSum();

            requiredSum = PaymentCalculator.calculateFromPack(pack,
                            opr, commission, service,
                            environment.getDateOfStartPayment(),
                            item.isIgnoreMinMaxCommission(), min, pack.getProviderFee());

            if (service.isGroupPaymentDividedCommission() &&
                    service.getDivideSum() != null &&
                    !service.getDivideSum().isEmpty() &&
                    !opr.isEmpty()) {
                requiredSum = CommissionCalculator.calcListMinCommission(
                                    PackPayments.splitOperationSumByDivide(pack),
                                    commission,
                                    service.getCommission(),
                                    service.getMinComm(),
                                    environment.getDateOfStartPayment(),
                    "CASH",  // Always CASH
                    item.isIgnoreMinMaxCommission(),
                                    pack.getProviderFee());
            }
        }

        return requiredSum;
    }

    /**
     * Resolves the service, commission and min sum the same way as calculateRequiredSum and adds a
     * max sum. It uses the per-payment operation sums unless the service divides commission, in
     * which case it uses the divided split.
     */
    private PaymentCalculator buildCalculator() {
        Pack pack = Session.getInstance().getPack();
        Sum opr = pack.getOperationSum();

        MenuItem item = environment.getMenuItem();
        Service service = pack.getService() == null ? item.getService() :
                                                      pack.getService();
        Commission commission = pack.getCommission() == null ? item.getCommission() :
                                                               pack.getCommission();
        Sum min = pack.getMinSum() != null ? pack.getMinSum() :
                                             service.getMinSum();
        Sum max = pack.getMaxSum() != null ? pack.getMaxSum() :
                                             service.getMaxSum();
        List<Sum> sums = PackPayments.getOperationSums(pack);

        if (service.isGroupPaymentDividedCommission() &&
                service.getDivideSum() != null &&
                !service.getDivideSum().isEmpty() && opr != null && !opr.isEmpty()) {
            sums = PackPayments.splitOperationSumByDivide(pack);
        }

        return new PaymentCalculator(service,
                                     commission,
                                     min,
                                     max,
                                     opr,
                                     environment.getDateOfStartPayment(),
                                     sums,
                                     item.isIgnoreMinMaxCommission(),
                                     pack.getProviderFee());
    }
}
