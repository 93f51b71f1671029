/*
 * Runs an online smart card payment before the regular payment processing. runProcessing starts a
 * PaymentTask on the cheque context when the pack has a non-empty out sum, and otherwise defers to
 * the parent. The task adds amount, date and time to the built operation and sends it to the
 * server. On success it copies the returned data items into the payment and writes to the card,
 * returning a result code or the caught exception. onComplete maps that result to a zero payout or
 * a dialog and ejects the card, while server failures lead to a full payout or a return to input.
 * writeDataToCard leaves the operation in shared fields that askSmsCheck passes to the
 * environment.
 */
package ru.torteza.module.processing;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.PaymentOperations;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task2;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.AbstractComponentFactory;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdwbridge.HardwareException;
import ru.torteza.hdwbridge.smartcard.CardOperation2;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.advanced.CardReaderHolder;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.DataItem;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.connector.ConnectorException;

public class SmartCardBaseModule extends PaymentProcessingModule implements ProcessingConstants {

    /**
     * Taken once from the shared CardReaderHolder at construction and used by ejectCard after each
     * task.
     */
    protected final CardReader cardReader;
    /**
     * Set by writeDataToCard and cleared at the start of each runProcessing; while it is true,
     * askSmsCheck hands printOperation to the environment.
     */
    private boolean operationStarted;
    private Operation printOperation;

    public SmartCardBaseModule(AppContext context) {
        super(context);
        cardReader = CardReaderHolder.getInstance().getCardReader();
    }

    /**
     * Creates the payment task.
     *
     * @param out the out
     *
     * @return the task2
     */
    protected Task2 createPaymentTask(Sum out) {
        return new PaymentTask(out);
    }

    /**
     * Run processing.
     *
     * @param env
     */
    final protected void runProcessing(Environment env) {
        this.currentEnvironment = env;
        // Cleared first so an operation from a previous payment is not passed on by askSmsCheck.
        operationStarted = false;
        printOperation = null;
        try {
            Pack pack = Session.getInstance().getPack();
            SumResult sumResult = Session.getInstance().getPack().getSumResult();
            // The card task runs only for a pack that is not cancelled, has a sum result, has
            // payment type 0 and has a non-empty out sum; any other case uses the parent's
            // processing unchanged.
            if (sumResult != null && !pack.isCancel() && pack.getPaymentType() == 0) {
                Sum out = sumResult.getOut();
                if (out != null && !out.isEmpty()) {
                    log.info("Run smartcard payment processing");
                    // The return skips the fallback call at the end of the method, which is
                    // reached only after an exception.
                    context.getChequeContext().execute(createPaymentTask(out));
                    return;
                }
            }
            log.info("Run no smartcard payment processing");
            super.runProcessing(currentEnvironment);
            return;
        } catch (Exception e) {
            log.error(e, e);
            ProblemNotifier.notifyProblem("Error in smartcard payment processing: " + e.getMessage());
            // After an error the payment is reset and the parent's processing still runs, so the
            // flow continues instead of stopping.
            PaymentHelper.resetPayment(Session.getInstance().getPack());
        }
        super.runProcessing(currentEnvironment);
    }

    /**
     * Ask sms check.
     */
    @Override
    final protected void askSmsCheck() {
        if (operationStarted) {
            currentEnvironment.setPrintOperation(printOperation);
        }
        super.askSmsCheck();
    }

    /**
     * The Class PaymentTask.
     */
    public class PaymentTask implements Task2 {

        protected final Sum sum;

        /**
         * Instantiates a new payment task.
         *
         * @param opr the opr
         */
        PaymentTask(Sum opr) {
            this.sum = opr;
        }

        @Override
        final public Object execute() {
            try {
                log.debug("Get payment data");
                Pack pack = Session.getInstance().getPack();
                Payment p = pack.getPayments().get(0);
                Map<String, Object> data = p.getData();
                log.debug("data: " + data);
                Operation operation = PaymentOperations.buildOperation(pack, currentEnvironment, context);
                Date d = new Date();
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");
                // The amount is sent as a decimal string in major units: a basic sum of 12345
                // becomes "123.45".
                operation.getInputElements().put("amount", new InputElement("amount", "amount", "" + (((float) sum.getBasicSum()) / 100)));
                operation.getInputElements().put("payment-date", new InputElement("payment-date", "payment-date", df.format(d)));
                operation.getInputElements().put("payment-time", new InputElement("payment-time", "payment-time", tf.format(d)));
                InputElement ieReceipt = null;
                InputElement ieDataToCard = null;
                try {
                    log.info("Run online payment processing");
                    // The online-start flag is flushed to the session before the request and
                    // cleared only after an Ok result, so it stays set when the server reports a
                    // failure or the connector throws.
                    Session.getInstance().setOnlinePaymentStart(true);
                    Session.getInstance().flush();
                    log.info("Process request");
                    final ProcessingResult pr = context.getClientInterface().process(operation);
                    log.info("Processing result: " + pr);
                    // A cashless pack goes straight to a full payout. A cash pack lets the user
                    // choose between going back to the input module and a full payout. Either way
                    // execute reports RESULT_PAY_FAILED, which onComplete only logs.
                    if (pr.getType() != ProcessingResultType.Ok) {
                        log.info("Ask about action");
                        // Если это карточный платеж, то мы не можем вернуть
                        // платеж
                        if (Session.getInstance().getPack().getCashlessData() != null) {
                            log.info("It's card payment, cant to back");
                            fullPayout(pr.getErrorText());
                        } else {
                            String msg;
                            String errorText = pr.getErrorText();
                            // The server's error text is placed into the localized template when
                            // it is not blank; otherwise a generic message is used.
                            if (errorText != null && !errorText.trim().isEmpty()) {
                                msg = MessageFormat.format(LocalizedMessages.
                                        get("Module.processing.online.error.action.text", currentEnvironment.getLocale()), errorText);
                            } else {
                                msg = LocalizedMessages.get("Module.processing.online.error.action", currentEnvironment.getLocale());
                            }
                            final DialogScreen dialogScreen = ComponentFactory.getInstance().createDialog(DialogType.Question, msg, 20, DC.cases(17, currentEnvironment.getLocale()), UserCase.Cancel);
                            dialogScreen.addListener(new DialogListener() {
                                @Override
                                public final void dialogClosed(UserCase uc) {
                                    log.info("User make choise " + uc);
                                    if (uc == UserCase.Ok) {
                                        log.info("Go to input module");
                                        currentEnvironment.getInputModule().restore();
                                    } else {
                                        fullPayout(pr.getErrorText());
                                    }
                                }

                            });
                            dialogScreen.show(context.getShell());
                        }
                        return RESULT_PAY_FAILED;
                    }
                    Session.getInstance().setOnlinePaymentStart(false);
                    if (pr.getDataItems() != null) {
                        // Only the first data-to-card item is held aside for the card. Every other
                        // item, including receipt items and any later data-to-card item, is copied
                        // into the payment data, and the first receipt item is also kept in
                        // ieReceipt.
                        for (DataItem di : pr.getDataItems()) {
                            if (ieReceipt == null && RECEIPT_KEY.equals(di.getKey())) {
                                ieReceipt = new InputElement(RECEIPT_KEY, RECEIPT_KEY, di.getValue());
                            }
                            if (ieDataToCard == null && DATA_TO_CARD_KEY.equals(di.getKey())) {
                                ieDataToCard = new InputElement(DATA_TO_CARD_KEY, DATA_TO_CARD_KEY, di.getValue());
                            } else {
                                data.put(di.getKey(), new InputElement(di.getKey(), di.getKey(), di.getValue()));
                            }
                        }
                    }
                } catch (ConnectorException ce) {
                    log.error(ce, ce);
                    // A connector failure is handed to handleProcessingResult with a null result,
                    // and execute reports RESULT_PAY_FAILED.
                    handleProcessingResult(null, operation);
                    return RESULT_PAY_FAILED;
                }
                return writeDataToCard(ieDataToCard, ieReceipt, operation, data);
            } catch (HardwareException he) {
                log.error("Can't write data to card.", he);
                return RESULT_WRITE_FAILED;
            } catch (Exception e) {
                log.error(e, e);
                return e;
            }
        }

        /**
         * Records the operation and marks it started before checking the data, so askSmsCheck can
         * use it even when RESULT_NO_DATA is returned. Both the card data and the receipt must be
         * present, but only the card data is put into the parameters.
         */
        protected Object writeDataToCard(InputElement ieDataToCard, InputElement ieReceipt, Operation operation, Map<String, Object> data) throws HardwareException {
            printOperation = operation;
            operationStarted = true;
            if (ieDataToCard == null || ieReceipt == null) {
                return RESULT_NO_DATA;
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put(ieDataToCard.getKey(), ieDataToCard.getValue());
            CardReaderHolder cpStore = CardReaderHolder.getInstance();
            cpStore.getProcessor();
            new CardOperation2(sum.getBasicSum(), params);
            return RESULT_SUCCESS;
        }

        /**
         * On complete.
         *
         * @param result the result
         */
        @Override
        public void onComplete(Object result) {
            log.info("Processing result: " + result);
            // Every code except RESULT_PAY_FAILED ends in zeroPayout, which zeroes the amounts and
            // runs the parent processing; pay failures were already routed inside execute. For
            // RESULT_NO_DATA the payout waits until the info dialog is closed.
            if (result instanceof Integer) {
                switch ((Integer) result) {
                    case RESULT_WRITE_FAILED: {
                        log.error("Can't write data to card. Cancel operation.");
                        zeroPayout(currentEnvironment);
                        break;
                    }
                    case RESULT_NO_DATA: {
                        log.error("There is no data to card. Cancel operation.");
                        AbstractComponentFactory factory = ComponentFactory.getInstance();
                        String msg = LocalizedMessages.get("Module.processing.az.card.restore");
                        DialogScreen dialogScreen = factory.createDialog(DialogType.Info, msg, 30, DC.cases(8, currentEnvironment.getLocale()), UserCase.Ok);
                        dialogScreen.addListener(new DialogListener() {
                            @Override
                            public final void dialogClosed(UserCase result) {
                                zeroPayout(currentEnvironment);
                            }
                        });
                        dialogScreen.show(context.getShell());
                        break;
                    }
                    case RESULT_SUCCESS: {
                        log.info("Writing data to card success.");
                        // Success is recorded in the first payment's data as card-updated = "true"
                        // before the zero payout.
                        final InputElement ie = new InputElement(CARD_UPDATED_KEY, CARD_UPDATED_KEY, "true");
                        Pack pack = Session.getInstance().getPack();
                        Payment p = pack.getPayments().get(0);
                        Map<String, Object> data = p.getData();
                        data.put(ie.getKey(), ie);
                        zeroPayout(currentEnvironment);
                        break;
                    }
                    case RESULT_PAY_FAILED: {
                    	log.error("Can't execute pay request. Cancel operation.");
                    	break;
                    }
                }
            } else {
                // A non-Integer result, such as an exception returned by execute or null, resets
                // the payment before the zero payout.
                if (result instanceof Throwable) {
                    log.error((Throwable) result);
                }
                PaymentHelper.resetPayment(Session.getInstance().getPack());
                zeroPayout(currentEnvironment);
            }
            // The card is ejected whatever the result.
            ejectCard();

        }

        /**
         * Gets the title.
         *
         * @return the title
         */
        @Override
        final public String getTitle() {
            int srvId = Session.getInstance().getPack().getService().getId();
            String defaultMessage = LocalizedMessages.get("Request.process.wait", currentEnvironment.getLocale());
            // A service-specific key is tried first, for example service 42 gives
            // "Request.process.wait.42", falling back to the generic wait text.
            return LocalizedMessages.get("Request.process.wait." + srvId, currentEnvironment.getLocale(),
                    defaultMessage);
        }

        final void ejectCard() {
            try {
                // The session is opened and released even when the reader is not ready; reader
                // errors are only logged, so onComplete still finishes.
                cardReader.beginSession();
                if (cardReader.isReady()) {
                    cardReader.initialize();

                }
                cardReader.release();
            } catch (CardReaderException ex) {
                log.error("Card was not eject. Reason: " + ex.getMessage());
            }
        }

        private void fullPayout(String errorText) {
            log.info("Make full payout");
            SumResult sr = Session.getInstance().getPack().getSumResult();
            // The pack is cancelled and every amount except change is zeroed. Change becomes cash
            // plus cashless, so with 500 in cash and 0 cashless the payout returns 500.
            Session.getInstance().getPack().setCancel(true);
            sr.setCommission(new Sum());
            sr.setOut(new Sum());
            sr.setOutProv(new Sum());
            sr.setChange(sr.getCash().add(sr.getCashLess()));
            Pack pack = Session.getInstance().getPack();
            Payment p = pack.getPayments().get(0);
            p.setSumOut(new Sum());
            if (errorText != null) {
                p.getData().put("online-error-text", new InputElement("online-error-text", "Error Text", errorText));
            }
            currentEnvironment.getPayoutModule().start(currentEnvironment);
        }

        private void zeroPayout(Environment env) {
            Pack pack = Session.getInstance().getPack();
            SumResult sumResult = pack.getSumResult();
            sumResult.setChange(new Sum());
            sumResult.setCommission(new Sum());
            sumResult.setOut(new Sum());
            sumResult.setOutProv(new Sum());
            // Every payment's out sum is zeroed, not only the first one's; a null payment list is
            // skipped.
            if (pack.getPayments() != null) {
                for (Payment p : pack.getPayments()) {
                    p.setSumOut(new Sum());
                }
            }
            pack.setSumResult(sumResult);
            pack.setZeroAmount(true);
            // Calls the parent's runProcessing directly, bypassing this class's override and its
            // card payment checks.
            SmartCardBaseModule.super.runProcessing(env);
        }
    }
}
