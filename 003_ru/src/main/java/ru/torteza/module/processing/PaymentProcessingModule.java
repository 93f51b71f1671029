/*
 * Runs payment processing for the session's current Pack. runProcessing picks a route: offline
 * processing through the client interface or the fraud queue, direct processing for undrawn funds,
 * an OnlinePaymentTask run through the cheque context, or a group operation for a split pack. Ok
 * results, and results that never arrived, go through handleProcessingResult. It copies returned
 * data onto the operation, re-sends failed operations, settles change, cash-back card and queue
 * flags in the Session, and then calls askSmsCheck. askSmsCheck ends the flow, reinitialises it or
 * binds the print module. The environment given to runProcessing is kept in currentEnvironment,
 * and every later step reads it from there.
 */
package ru.torteza.module.processing;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.PaymentOperations;
import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task2;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.service.ProcessingType;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.DataItem;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.system.util.OperationUtil;
import ru.torteza.system.util.PinGenerator;
import ru.torteza.system.util.ThreadUtil;

/**
 * isErrorHandled and askSmsCheck are protected and not final, so subclasses can take over non-Ok
 * online results and the choice of next module; handleProcessingResult itself is final.
 */
public class PaymentProcessingModule extends BaseProcessingModule {

    /**
     * Set first thing in runProcessing and read by the online task, its dialog listener,
     * makeFullPayout, handleProcessingResult and askSmsCheck, so these steps always act on the
     * environment of the latest run.
     */
    protected Environment currentEnvironment;

    public PaymentProcessingModule(AppContext context) {
        super(context);
    }

    @Override
    protected void runProcessing(Environment environment) {
        currentEnvironment = environment;

        // instanceof is false for a missing key or a non-Integer value, so only an Integer banner
        // id records the event; the key is then removed so a repeated run on the same init data
        // does not count it twice.
        Object bannerId;
        if (environment.getInitData() != null &&
                (bannerId = environment.getInitData().get("#bannerId")) instanceof Integer) {
            AppEnvironment.getInstance().addAdvEvent(((Integer) bannerId).intValue(), AdvStatisticType.BannerShowAndPayment);
            environment.getInitData().remove("#bannerId");
        }

        // Both card-module listeners are cleared before any money is processed; any Throwable here
        // is swallowed so this step can never stop the payment.
        try {
            if (CardModuleStore.getInstance().hasManager()) {
                CardModuleStore cmStore = CardModuleStore.getInstance();
                cmStore.setCashRequireListener(null);
                cmStore.setBankCashRequireListener(null);
            }
        } catch (Throwable ex) {
            // такое может быть из-за программных сбоев
        }

        Pack pack = Session.getInstance().getPack();
        // Cleared at the start of each run; handleProcessingResult sets it back to true only when
        // no result came back at all.
        pack.setUnknownProcessResult(false);

        //Если операции не разделены,  то это сквитировать.
        if (pack.getPayments().size() == 1 || pack.getSumResult().getOut().isEmpty()) {
            log.info("Process single pack operation");

            Operation operation = PaymentOperations.buildOperation(pack, environment, context);
            int flags = operation.getFlags();

            // оффлайн если разрешено, оффлайн провайдер или оффлайн сервиса.
            // Сделать единую проверку
            if (PaymentHelper.isOnlineOutput(pack) == false || pack.isFraud() || (flags & 256) > 0) {
                log.info("Run offline processing: " + operation.getSumResult());
                // Goes straight to the client interface when there is no fraud queue, or when the
                // service has a processing type other than Offline and there is a non-empty out
                // sum or undrawn funds. Otherwise the fraud queue takes the operation, for example
                // when the queue exists and the processing type is null.
                if (context.getFraudQueue() == null || (pack.getService().getProcessingType() != null &&
                        pack.getService().getProcessingType() != ProcessingType.Offline &&
                        (operation.getSumResult().getOut().isEmpty() == false || pack.isUndrawnFundsSum()))) {
                    try {
                        ProcessingResult processingResult =
                                context.getClientInterface().process(operation);
                        handleProcessingResult(processingResult, operation);
                    } catch (ConnectorException ex) {
                        log.error("Error on processing payment", ex);
                        // A connector failure is passed on as a null result, which
                        // handleProcessingResult treats as an unknown outcome and re-sends.
                        handleProcessingResult(null, operation);
                    }
                } else {
                    ProcessingResult processingResult = context.getFraudQueue().addOperation(operation);
                    handleProcessingResult(processingResult, operation);
                }
            } else if (pack.isUndrawnFundsSum()) {
                try {
                    ProcessingResult processingResult =
                            context.getClientInterface().process(operation);
                    handleProcessingResult(processingResult, operation);
                } catch (ConnectorException ex) {
                    log.error("Error on processing payment", ex);
                    handleProcessingResult(null, operation);
                }

            } else {
                log.info("Run online payment processing");
                //Если нет кэшбэк, устройство умеет отдавать сдачу и сдача не ноль. Сделать проверку месте.
                if (pack.getCbc() == null && PaymentHelper.isPayableChange(pack) && operation.getSumResult().getChange().isEmpty() == false) {
                    operation.setPinCode(PinGenerator.generate());
                    operation.setPinCodeNominal(operation.getSumResult().getChange());
                }

                // These session updates are made and flushed before the request is sent;
                // handleProcessingResult sets the started flag back to false.
                Session.getInstance().setOnlinePaymentStart(true);
                Session.getInstance().setLastPayment(operation);
                Session.getInstance().flush();
                context.getChequeContext().execute(
                        new OnlinePaymentTask(operation, environment.getLocale()));
            }
        } else {
            // Every payment of a split pack gets the same timestamp.
            Date date = new Date();

            for (Payment payment : Session.getInstance().getPack().getPayments()) {
                payment.setDate(date);
            }

            GroupOperation go = PaymentOperations.buildGroupOperation(pack, environment);
            log.info("Multi operation pack " + go);
            // Same routing rule as the single-operation path, applied to the group's sum result.
            if (context.getFraudQueue() == null || (pack.getService().getProcessingType() != null &&
                    pack.getService().getProcessingType() != ProcessingType.Offline &&
                    (go.getSumResult().getOut().isEmpty() == false || pack.isUndrawnFundsSum()))) {
                context.getClientInterface().enqueueGroupOperation(go);
            } else {
                context.getFraudQueue().addGroupOperation(go);
            }
            // The group path reports Ok as soon as the operation is enqueued, without waiting for
            // a server outcome; passing go here means GroupOperation is an Operation subtype.
            handleProcessingResult(new ProcessingResult(ProcessingResultType.Ok), go);
        }
    }


    /**
     * execute returns either a ProcessingResult or the ConnectorException that stopped it.
     * onComplete treats any object that is not a ProcessingResult as a missing result.
     */
    final class OnlinePaymentTask implements Task2 {

        private final Operation operation;
        private final Locale locale;

        public OnlinePaymentTask(Operation operation, Locale locale) {
            this.operation = operation;
            this.locale = locale;
        }

        @Override
        public final Object execute() {
            try {
                // Start time bounds the ping retries below.
                long time = System.currentTimeMillis();

                // Only services of processing type Online are pinged first. Up to 5 attempts are
                // made, with 1 s sleeps between them, and the exception is returned on the last
                // attempt or once more than 5000 ms have passed. If pings fail instantly, the five
                // attempts take about 4 s, so the attempt count ends the loop.
                if (operation.getService().getProcessingType() == ProcessingType.Online) {
                    for (int i = 0; i < MAX_PING_ATTEMPTS; i++) {
                        try {
                            log.info("Pre-process request. Attempt " + (i + 1));
                            context.getClientInterface().ping();
                            log.info("Ping successed");
                            break;
                        } catch (ConnectorException ex) {
                            if (i == MAX_PING_ATTEMPTS - 1 || System.currentTimeMillis() - time > PING_WAIT_LIMIT_MS) {
                                return ex;
                            } else {
                                ThreadUtil.sleep(1000);
                            }
                        }
                    }
                }

                log.info("Process request");
                // Reached after a successful ping, or at once for services of any other processing
                // type.
                return context.getClientInterface().process(operation);
            } catch (ConnectorException ex) {
                log.error(ex, ex);
                return ex;
            }
        }

        @Override
        public final void onComplete(Object object) {
            log.info("Processing result: " + object);
            if (object instanceof ProcessingResult) {
                final ProcessingResult pr = (ProcessingResult) object;

                // Non-Ok results never reach handleProcessingResult. Unless isErrorHandled claims
                // the result, a cashless pack goes straight to full payout and any other pack gets
                // a question dialog.
                if (pr.getType() != ProcessingResultType.Ok) {
                    if (!isErrorHandled(pr)) {
                        log.info("Ask about action");

                        // With cashless data the user is not offered a return to input.
                        if (Session.getInstance().getPack().getCashlessData() != null) {
                            log.info("It's card payment, cant to back");
                            makeFullPayout(pr.getErrorText());
                        } else {
                            String errorText = pr.getErrorText();
                            String msg;
                            // A blank or missing error text falls back to the generic message
                            // without a placeholder.
                            if (errorText != null && !errorText.trim().isEmpty()) {
                                msg = MessageFormat.format(
                                        LocalizedMessages.get("Module.processing.online.error.action.text", locale),
                                        errorText);
                            } else {
                                msg = LocalizedMessages.get("Module.processing.online.error.action", locale);
                            }
                            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, msg,
                                    12 + 8, DC.cases(17, currentEnvironment.getLocale()),
                                    UserCase.Cancel);

                            // Ok returns the user to the input module through restore; any other
                            // closing case pays everything back, keeping the original error text.
                            dialog.addListener(new DialogListener() {

                                @Override
                                public final void dialogClosed(UserCase userCase) {
                                    log.info("User make choise " + userCase);
                                    if (userCase == UserCase.Ok) {
                                        log.info("Go to input module");
                                        currentEnvironment.getInputModule().restore();
                                    } else {
                                        makeFullPayout(pr.getErrorText());
                                    }
                                }
                            });
                            dialog.show(context.getShell());
                        }
                    }
                    return;
                }
                handleProcessingResult((ProcessingResult) object, operation);
            } else {
                // A returned ConnectorException, or any non-result object, is handled as an
                // unknown outcome.
                handleProcessingResult(null, operation);
            }
        }

        /**
         * Cancels the pack and zeroes commission, out and provider-out sums, so all inserted money
         * becomes change: cash 500 and cashless 0 gives change 500. Only the first payment's out
         * sum is zeroed, and a non-null error text is stored on it under "online-error-text"
         * before the payout module starts.
         */
        private void makeFullPayout(String errorText) {
            log.info("Make full payout");
            SumResult sr = Session.getInstance().getPack().getSumResult();
            Session.getInstance().getPack().setCancel(true);
            sr.setCommission(new Sum());
            sr.setOut(new Sum());
            sr.setOutProv(new Sum());
            sr.setChange(sr.getCash().add(sr.getCashLess()));

            sr.setCommService(null);
            Payment p = Session.getInstance().getPack().getPayments().get(0);
            p.setSumOut(new Sum());
            if (errorText != null) {
                p.getData().put("online-error-text", new InputElement("online-error-text", "Error Text", errorText));
            }
            currentEnvironment.getPayoutModule().start(currentEnvironment);
        }

        @Override
        public final String getTitle() {
            return LocalizedMessages.get("Request.process.wait", locale);
        }
        private static final int MAX_PING_ATTEMPTS = 5;
        private static final int PING_WAIT_LIMIT_MS = 5 * 1000;
    }

    protected final void handleProcessingResult(ProcessingResult result, Operation operation) {
        log.info("Processing result: " + result);

        Session.getInstance().setOnlinePaymentStart(false);
        Pack pack = Session.getInstance().getPack();

        if (result != null && result.getType() == ProcessingResultType.Ok) {
            //Устанавливаем флаг добавления к очереди.
            Session.getInstance().setPaymentAddedToQueue(true);

            if (result.getDataItems() != null) {
                // Each returned item is written to the form, views and input elements under its
                // key; a key without a title uses the key itself as its title.
                for (DataItem di : result.getDataItems()) {
                    final String key = di.getKey();
                    final String value = di.getValue();

                    operation.getForm().put(key, value);
                    operation.getViews().put(key, value);
                    if (operation.getTitles().get(key) == null) {
                        operation.getTitles().put(key, key);
                    }
                    operation.getInputElements().put(key, new InputElement(
                            key,
                            operation.getTitles().get(key),
                            value, value, 0));
                }
            }

            //pinCode не заполнен только в случае кэшбэка.
            if (pack.getCbc() == null && PaymentHelper.isOnlineOutput(pack) && PaymentHelper.isPayableChange(pack)) {
                if (pack.getSumResult() != null) {
                    pack.getSumResult().setChange(new Sum(0));
                }
                if (operation.getPinCode() != null) {
                    pack.setCbc(new CashBackCard(operation.getPinCode(),
                            operation.getSumResult().getChange()));
                }
            }

        } else {
            // A null result means the outcome is unknown, and both the operation and the pack are
            // marked.
            if (result == null) {
                operation.setUnknownProcessResult(true);
                pack.setUnknownProcessResult(true);
            }

            log.info("Cancel operation");
            //если pinCode != null, то это кэшбэк. А если еще можем сдачу от банка, то отдаем.
            if (pack.getCbc() == null && PaymentHelper.isOnlineOutput(pack) && PaymentHelper.isPayableChange(pack)) {
                OperationUtil.applyCashBack(operation, pack);
            } else if (PaymentHelper.isCashBackRequired(pack)) {
                OperationUtil.applyCommission(operation);
            } else {
                OperationUtil.resetOperation(operation);
            }

            log.error("Save it to queue");
            try {
                // lastProcess is backdated by 1000 × 60 × 4 = 240000 ms. A failure on this send is
                // only logged, so the queue flag is not set.
                operation.setLastProcess(System.currentTimeMillis() - (1000l * 60 * 4));
                context.getClientInterface().process(operation);
                Session.getInstance().setPaymentAddedToQueue(true);
            } catch (Exception ex) {
                log.error("Error on save payment", ex);
            }
        }

        // The print operation is set for every outcome, success or failure.
        currentEnvironment.setPrintOperation(operation);

        // Payment type 1 skips the change bookkeeping and the last-payment/last-pack update.
        if (pack.getPaymentType() != 1) {
            Keeper change = operation.getChange();
            // No change is kept for payback types 1 and 2, or when the pack's sum result is null
            // or its change is empty.
            if (pack.getPaybackType() == 1 || pack.getPaybackType() == 2) {
                change = null;
            }
            if (pack.getSumResult() == null || pack.getSumResult().getChange().isEmpty()) {
                change = null;
            }

            // The keeper gets the change minus the pin nominal: change 150 with nominal 100 stores
            // 50 and clears the queue flag, while nominal 150 leaves nothing and clears the keeper
            // instead.
            if (change == null || change.getSum().isEmpty()) {
                Session.getInstance().setChangeDate(null);
                Session.getInstance().setCurrentKeeper(null);
            } else {
                Session.getInstance().setChangeDate(operation.getDate());
                Sum chs = change.getSum();
                if (operation.getPinCodeNominal() != null) {
                    chs = chs.sub(operation.getPinCodeNominal());
                }
                if (chs.isEmpty()) {
                    Session.getInstance().setChangeDate(null);
                    Session.getInstance().setCurrentKeeper(null);
                } else {
                    Keeper k = new Keeper();
                    k.addPayback(chs, change.isProtected());
                    Session.getInstance().setCurrentKeeper(k);

                    Session.getInstance().setPaymentAddedToQueue(false);
                    log.info("Проставляю в кипер сумму сдачи. Снимаю флаг добавления в очередь платежей");
                }
            }

            Session.getInstance().setLastPayment(operation);
            Session.getInstance().setLastPack(pack);

        }
        // Always the last step, whichever branch ran above.
        askSmsCheck();
    }

    /**
     * Default false sends every non-Ok online result to the dialog or payout path.
     */
    protected boolean isErrorHandled(ProcessingResult pr) {
        return false;
    }

    /**
     * Picks the next module rather than checking SMS. Payment type 2 with payback 3, 6 or 8 skips
     * printing, and only payback 3 under online processing reinitialises, so payback 6 online
     * still ends. Payback 2 without a card, or a cancelled pack when "processing.print.canceled"
     * is true, also skips printing. Every other case binds the print module.
     */
    protected void askSmsCheck() {
        Pack pack = Session.getInstance().getPack();

        final int paybackType = pack.getPaybackType();
        final int paymentType = pack.getPaymentType();

        if (paymentType == 2 &&
                (paybackType == 3 ||
                        paybackType == 6 ||
                        paybackType == 8)) {
            log.info("Skip printing");
            if (PaymentHelper.isOnlineProcessing(pack) && paybackType == 3) {
                currentEnvironment.getReinitModule().reinit(currentEnvironment);
            } else {
                currentEnvironment.getEndingModule().end(currentEnvironment);
            }
        } else if (paymentType == 2 &&
                paybackType == 2 &&
                pack.getCbc() == null) {
            log.info("Skip printing");
            if (PaymentHelper.isOnlineProcessing(pack)) {
                currentEnvironment.getReinitModule().reinit(currentEnvironment);
            } else {
                currentEnvironment.getEndingModule().end(currentEnvironment);
            }
        } else if (AppDefaults.getInstance().getBooleanProperty("processing.print.canceled", false) &&
                pack.isCancel() &&
                paybackType != 1 &&
                pack.getCbc() == null) {
            log.info("Skip printing");
            if (PaymentHelper.isOnlineProcessing(pack)) {
                currentEnvironment.getReinitModule().reinit(currentEnvironment);
            } else {
                currentEnvironment.getEndingModule().end(currentEnvironment);
            }
        } else {
            currentEnvironment.getPrintModule().bindEnvironment(currentEnvironment);
        }
    }
}
