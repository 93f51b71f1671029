/*
 * Adds fiscal data to the first payment of the session pack before the inherited payout runs.
 * runPayout sends a first fiscal request handled by UnicCodeCallback. If that request returns a
 * usable agent code, the code is stored and a second request is sent, handled by
 * FiscalDataCallback. That callback merges the returned fields into the payment data. On every
 * failure or empty answer, placeholder entries with empty values are written instead. Every path
 * ends in the superclass payout, so the payment goes ahead whether or not fiscal data arrived.
 * Cancelled packs skip both requests.
 */
package ru.torteza.module.payment;

import java.util.Map;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.FiscalRequestTask;
import ru.torteza.module.input.InputCallback;
import ru.torteza.module.input.advanced.TaskAdapter;

public final class FiscalPaymentModule extends PaymentModule2 {

    /**
     * Key for the fiscal transaction id in the payment data; it is also the name of the
     * placeholder InputElement written under it.
     */
    private static String transactionIdKey = "fp_transaction_id";
    private static String agentCodeKey = "unicAgentCode";
    
    /**
     * Handles the second request. Both outcomes end in the inherited payout.
     */
    final class FiscalDataCallback implements InputCallback {
        
        private final Environment environment;
        private final Map<String, Object> data;
        
        FiscalDataCallback (Environment environment, Map<String, Object> data) {
            // The callback writes into this map later, so a null map is rejected here rather than
            // failing inside the callback.
            if (data == null) {
                throw new IllegalArgumentException("Data is null");
            }
            this.environment = environment;
            this.data = data;
        }
        
        @Override
        public void handleData(Map<String, Object> result) {
            log.info("Add fiscal request data to payment");
            // Every returned entry is merged into the payment data and replaces any existing key
            // with the same name.
            data.putAll(result);
            // The qualified super call skips FiscalPaymentModule.runPayout, which would otherwise
            // start the fiscal chain again.
            FiscalPaymentModule.super.runPayout(environment);
        }
        
        @Override
        public void handleMessage(String message) {
            log.info("Add empty transaction id request data to payment");
            // Only the transaction id placeholder is added here; the agent code stored earlier by
            // UnicCodeCallback stays in the map.
            data.put(transactionIdKey, new InputElement(transactionIdKey, ""));
            FiscalPaymentModule.super.runPayout(environment);
        }
        
    }
    
    /**
     * Handles the first request. It decides from the returned agent code whether the second
     * request is made.
     */
    final class UnicCodeCallback implements InputCallback {
        
        private final Environment environment;
        private final Map<String, Object> data;
        
        UnicCodeCallback(Environment environment, Map<String, Object> data) {
            if (data == null) {
                throw new IllegalArgumentException("Data is null");
            }
            this.environment = environment;
            this.data = data;
        }

        @Override
        public void handleData(Map<String, Object> result) {
            log.info("Registration request ended in success, get unic agent code");
            Object tempCodeData = result.get(agentCodeKey);
            if (tempCodeData instanceof InputElement) {
                InputElement unicCode = (InputElement)tempCodeData;
                log.info("Unic agent code received, checking value for emptiness");
                // Both the value and the original value must be non-null and non-empty; for
                // example, value "A1" with an empty original value still counts as empty.
                if ((unicCode.getValue() == null || unicCode.getValue().isEmpty())
                        || (unicCode.getOriginalValue() == null || unicCode.getOriginalValue().isEmpty())) {
                    log.info("Unic agent code to data empty, put null code data");
                    addEmptyFiscalData(data);
                    FiscalPaymentModule.super.runPayout(environment);
                } else {
                    log.info("\u0421hecking unic agent code for emptiness is ok, add to data");
                    data.put(agentCodeKey, unicCode);

                    // The pack is read again from the session when the callback fires, not
                    // captured when the first request was sent.
                    Pack pack = Session.getInstance().getPack();
                    FiscalDataCallback fiscalCallback = new FiscalDataCallback(environment, data);
                    sendFiscalRequest(fiscalCallback, data, pack);
                }
            } else {
                log.info("Unic agent code to data empty, put null code data");
                addEmptyFiscalData(data);
                FiscalPaymentModule.super.runPayout(environment);
            }
        }
        
        @Override
        public void handleMessage(String message) {
            // A failed first request gets both placeholders, unlike the failure path of
            // FiscalDataCallback.
            addEmptyFiscalData(data);
            FiscalPaymentModule.super.runPayout(environment);
        }
        
    }
    
    public FiscalPaymentModule(AppContext context) {
        super(context);
    }
    
    @Override
    protected void runPayout(Environment environment) {
        // Only the first payment's data map is enriched, so the pack must hold at least one
        // payment.
        Pack pack = Session.getInstance().getPack();
        Map<String, Object> data = pack.getPayments().get(0).getData();
        // Cancelled packs go straight to the inherited payout with no fiscal requests.
        if (!pack.isCancel()) {
            InputCallback unicCallback = new UnicCodeCallback(environment, data);
            sendFiscalRequest(unicCallback, data, pack);
        } else {
            super.runPayout(environment);
        }
    }
    
    private void sendFiscalRequest(InputCallback callback, Map<String, Object> data, Pack pack) {
        log.info("Start execute method");
        // The request runs through the cheque context with the service id, the pack's out sum and
        // commission. Its result arrives later on the given callback.
        context.getChequeContext().execute(
                new TaskAdapter(new FiscalRequestTask(pack.getService().getId(), context, callback, data, null, pack.getSumResult().getOut(), pack.getSumResult().getCommission()), environment.getLocale())
        );
    }
    
    /**
     * Shared fallback: both keys get an InputElement with an empty value, so the data always holds
     * them.
     */
    private static void addEmptyFiscalData(Map<String, Object> data) {
        log.info("Add empty fiscal request data to payment");
        data.put(transactionIdKey, new InputElement(transactionIdKey, ""));
        data.put(agentCodeKey, new InputElement(agentCodeKey, ""));
    }
    
}
