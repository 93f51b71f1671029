/*
 * Processes smart-card payments. For a live pack with a non-empty outgoing sum, it builds a server
 * operation and runs it in a background task. The task writes the returned data items to the card
 * and then handles the result. Packs that are cancelled, of a non-zero payment type, without a sum
 * result or with an empty outgoing sum go to base processing, as do packs whose setup throws,
 * after their payment is reset. After a non-Ok result the user can go back to input, or the card
 * is ejected and the whole sum paid out. Card packs are paid out without asking.
 * currentEnvironment, set in runProcessing, is read by the task and its dialogs.
 */
package ru.torteza.module.processing;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.PaymentOperations;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task2;
import ru.torteza.cash.Sum;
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
import ru.torteza.system.util.ThreadUtil;

/**
 * Thes payment processing module special for smart-card service
 * 
 * @see PaymentProcessingModule
 */
public final class SmartcardProcessingModule extends PaymentProcessingModule implements ProcessingConstants {
    /**
     * Taken from the shared holder when the module is built and used only by ejectCard.
     */
    protected final CardReader cardReader = CardReaderHolder.getInstance().getCardReader();

    /**
     * @see PaymentProcessingModule#PaymentProcessingModule(AppContext)
     */
    public SmartcardProcessingModule(AppContext context) {
        super(context);
    }

    @Override
    protected final void runProcessing(Environment environment) {
        // Stored so the task and its dialog listeners can still reach the environment after
        // runProcessing returns.
        this.currentEnvironment = environment;
        try {
            Pack pack = Session.getInstance().getPack();
            // Если это платеж, который печатает в обычном режиме(не через онлайн), то надо кинуть его сразу в паймент модуль
            //In case of usual payment (without online) payment data should be handle in PaymentProcessingModule
            SumResult sumResult = Session.getInstance().getPack().getSumResult();
            Sum out;
            // out is assigned inside the condition, and only when the earlier checks pass;
            // short-circuiting keeps getOut from being called on a null sumResult.
            if (sumResult == null ||
                    pack.isCancel() ||
                    pack.getPaymentType() != 0 ||
                    (out = sumResult.getOut()) == null ||
                    out.isEmpty()) {
                log.info("Run no smartcard payment processing");
                super.runProcessing(currentEnvironment);
                return;
            }
            log.info("Run smartcard payment processing");
            Operation operation = PaymentOperations.buildOperation(pack, environment, context);
            context.getChequeContext().execute(new SmartcardProcessingTask(operation, environment.getLocale()));
        } catch (Exception e) {
            log.error(e, e);
            ProblemNotifier.notifyProblem("Error in smartcard payment processing: " + e.getMessage());
            // After a setup failure the payment is reset and the pack falls back to base
            // processing.
            PaymentHelper.resetPayment(Session.getInstance().getPack());
            super.runProcessing(currentEnvironment);
        }
    }

    /**
     * This task executes Operation processing by server
     * And dispatch response as plain {@link DataItem} into Hardware Layer(embedded card-reader)
     */
    public final class SmartcardProcessingTask implements Task2 {
        /**
         * Pinging stops after five failures or after more than 5000 ms since the first attempt,
         * whichever comes first, with a 1000 ms sleep between attempts.
         */
        private static final int MAX_ATTEMPTS = 5;
        private static final int PING_TIMEOUT_MS = 5000;
        private final Operation operation;
        private final Locale locale;

        SmartcardProcessingTask(Operation operation, Locale locale) {
            this.operation = operation;
            this.locale = locale;
        }

        @Override
        public final Object execute() {
            try {
                long startedAt = System.currentTimeMillis();
                // Example: if each ping fails after 3 s, the first failure is at 3 s and the sleep
                // lasts to 4 s. The second failure comes at 7 s, beyond 5000 ms, so the exception
                // is returned after two attempts.
                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    try {
                        log.info("Pre-process request. Attempt " + (i + 1));
                        context.getClientInterface().ping();
                        log.info("Ping successed");
                        // The first successful ping ends the loop and the operation is sent.
                        break;
                    } catch (ConnectorException ex) {
                        if (i == MAX_ATTEMPTS - 1 || (System.currentTimeMillis() - startedAt) > PING_TIMEOUT_MS) { // last attempt or timeout
                            return ex;
                        }
                        ThreadUtil.sleep(1000);
                    }
                }
                log.info("Process request");
                // A ConnectorException from process is caught below and returned, so onComplete
                // gets either a result or an exception.
                return context.getClientInterface().process(operation);
            } catch (ConnectorException ex) {
                log.error(ex, ex);
                return ex;
            }
        }

        @Override
        public final void onComplete(final Object object) {
            log.info("Processing result: " + object);
            if (object instanceof ProcessingResult) {
                final ProcessingResult pr = (ProcessingResult)object;
                if (pr.getType() == ProcessingResultType.Ok) {
                    // An Ok result with no data items shows the error dialog, then the card is
                    // ejected and the result handled.
                    if (pr.getDataItems() == null || pr.getDataItems().length == 0) {
                        log.error("Empty data received from server");
                    } else {
                        log.info("Try to write data to card");
                        // Data items are flattened into a key/value map; for a duplicate key the
                        // later item's value replaces the earlier one.
                        HashMap<String, String> params = new HashMap<>();
                        for (DataItem di : pr.getDataItems()) {
                            params.put(di.getKey(), di.getValue());
                        }
                        CardReaderHolder cpStore = CardReaderHolder.getInstance();
                        cpStore.getProcessor();
                            // creating the operation writes the data to the card
                            new CardOperation2(operation.getSumResult().getOut().getBasicSum(), params);
                            log.info("Data was successfully record to card");

                            // Marks the operation with card-updated "true" in its form, views,
                            // titles and input elements before the result is handled.
                            InputElement ie = new InputElement("card-updated", "card-updated", "true");
                            operation.getForm().put(ie.getKey(), ie.getValue());
                            operation.getViews().put(ie.getKey(), ie.getValueTitle());
                            operation.getTitles().put(ie.getKey(), ie.getKeyTitle());
                            operation.getInputElements().put(ie.getKey(), ie);
                            // On this path the result is handled before the card is ejected; the
                            // dialog path below ejects first.
                            handleProcessingResult((ProcessingResult)object, operation);
                            ejectCard();
                            return;
                    }
                    // Reached only when an Ok result has no data items; nothing is written to the
                    // card.
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                            LocalizedMessages.get("Module.processing.exbank.dialog.error.write-data"), 10,
                            DC.cases(1, currentEnvironment.getLocale()), UserCase.Cancel);
                    dialog.addListener(new DialogListener() {
                        @Override
                        public void dialogClosed(UserCase userCase) {
                            ejectCard();
                            handleProcessingResult((ProcessingResult)object, operation);
                        }
                    });
                    dialog.show(context.getShell());
                } else {
                    log.info("Ask about action");

                    // Only packs without cashless data let the user go back to input; card packs
                    // are paid out.
                    if (Session.getInstance().getPack().getCashlessData() == null) { // it is not card pack
                        String errorText = pr.getErrorText(),
                                msg;
                        // Non-blank server error text goes into the localized template; otherwise
                        // the standard message is shown.
                        if (errorText != null && !errorText.trim().isEmpty()) { // Текст ошибки полученный от сервера
                            msg = MessageFormat.format(LocalizedMessages.get("Module.processing.exbank.error.action.text", locale), errorText);
                        } else { // Стандартный текст ошибки
                           msg = LocalizedMessages.get("Module.processing.exbank.error.action", locale);

                        }
                        DialogScreen dialog = ComponentFactory.getInstance()
                                .createDialog(DialogType.Question,
                                              msg,
                                              20,
                                              DC.cases(17, currentEnvironment.getLocale()),
                                              UserCase.Cancel);
                        dialog.addListener(new DialogListener() {
                            @Override
                            public void dialogClosed(UserCase userCase) {
                                log.info("User make choice " + userCase);
                                // Ok returns to the input module without ejecting the card or
                                // paying out; any other case ejects the card and pays out.
                                if (userCase == UserCase.Ok) {
                                    log.info("Go to input module");
                                    currentEnvironment.getInputModule().restore();
                                } else {
                                    ejectCard();                                    
                                    makeFullPayout(pr.getErrorText());
                                }
                            }
                        });
                        dialog.show(context.getShell());
                    } else {
                        log.info("It's card payment, cant to back");
                        ejectCard();
                        makeFullPayout(pr.getErrorText());
                    }
                }
            } else {
                // A non-result object, such as a returned ConnectorException, ejects the card and
                // handles a null result.
                ejectCard();
                handleProcessingResult(null, operation);
            }
        }

        @Override
        public final String getTitle() {
            return LocalizedMessages.get("Request.process.wait", locale);
        }

        /**
         * Cancels the payment and pays out the whole sum
         */
        private void makeFullPayout(String errorText) {
            log.info("Make full payout");

            // Like a cancel: cash and cashless become change, and commission, both outgoing sums,
            // the commission service and the payment's outgoing sum are emptied before payout.
            SumResult sr = Session.getInstance().getPack().getSumResult();
            Session.getInstance().getPack().setCancel(true);
            sr.setCommission(new Sum());
            sr.setOut(new Sum());
            sr.setOutProv(new Sum());
            sr.setChange(sr.getCash().add(sr.getCashLess()));
            sr.setCommService(null);
            Payment payment = Session.getInstance().getPack().getPayments().get(0);
            payment.setSumOut(new Sum());
            // Server error text, when present, is kept in the payment data under
            // online-error-text.
            if (errorText != null) {
                payment.getData().put("online-error-text", new InputElement("online-error-text", "Error Text", errorText));
            }
            currentEnvironment.getPayoutModule().start(currentEnvironment);
        }
        
        /**
         * function is ejection cards from the reader
         */
        final void ejectCard() {
            // The card is initialised only when the reader reports it is ready, then released.
            // Reader errors are only logged, so callers still go on to payout or result handling.
            try {
                cardReader.beginSession();
                if (cardReader.isReady()) {
                    cardReader.initialize();
                }
                cardReader.release();
            } catch (CardReaderException ex) {
                log.error("Card was not eject. Reason: " + ex.getMessage());
            }
        }
    }

}
