/*
 * Connects the POS card-module interface to the sb_pilot shell API. A purchase runs on a
 * background PurchaseThread, which marks the pinpad busy, asks Api for the payment and turns the
 * parsed OpResult into either a result or an error sent through a CardModuleResultProxy. Closing
 * the day and cancelling run on the caller's own thread. The Api and PinpadManager instances come
 * from the module manager that creates this module, and every operation here uses the same
 * four-minute timeout (4 * 60 * 1000 = 240000 ms).
 */
package ru.torteza.cards.v2.module.sbshell;

import ru.torteza.cards.v2.connector.model.Currency;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cards.v2.module.CardModuleResultProxy;
import ru.torteza.cards.v2.module.EmergencyEventListener;
import ru.torteza.cards.v2.module.NotificationsQueue;
import ru.torteza.cards.v2.module.PanHash;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.cards.v2.posterminal.PosCardModule;
import ru.torteza.utils.ByteUtils;

/** @class CardModuleSbShell
 *
 * Модуль
 */
public class CardModuleSbShell extends PosCardModule {

    /** @var api
     *
     * Средство запуска процессов операций
     */
    private final Api api;

    /** @var pinpadManager
     *
     * Менеджер для осуществления запроса состояния терминала
     */
    private final PinpadManager pinpadManager;

    /** @var OPERATION_TIMEOUT
     *
     * Таймаут ожидания завершения работы процесса
     */
    private static final long OPERATION_TIMEOUT = 4 * 60 * 1000;

    /**
     * Конструктор модуля
     */
    CardModuleSbShell(
            UserInterfaceEventListener uiListener,
            Api api,
            EmergencyEventListener emListener,
            Runnable closer,
            PinpadManager manager
    ) {
        super(uiListener, emListener, closer);
        this.api = api;
        pinpadManager = manager;
        NotificationsQueue.start(log);
    }

    /**
     * Обрабатывает операцию покупки.
     *
     * @param op - модель операции покупки
     * @param listener - слушатель результатов выполнения операции
     */
    @Override
    public void purchase(FinanceOperation op, CardModuleResultListener<OperationPurchaseResult> listener) {
        log.info("Start purchase. Operation: " + op.toString());
        // The method returns at once; the listener hears back only when the thread's proxy is
        // dispatched.
        PurchaseThread pThread = new PurchaseThread();
        pThread.setListener(listener);
        pThread.setOperation(op);
        pThread.start();
    }

    /**
     * Обработка закрытия дня
     */
    @Override
    public void closeBusinessDay() {
        log.info("Close day");
        // This blocks the calling thread for up to OPERATION_TIMEOUT while the close-day command
        // runs.
        OpResult res = api.closeDay(OPERATION_TIMEOUT);
        if (res != null) {
            // The result code is the raw text of the first field in the exchange file, before the
            // comma.
            log.info("Close day result: " + res.getResultcode());
        } else {
            // A null result covers an exception or timeout inside Api.execute, and also an
            // exchange file that did not match the expected layout.
            log.error("sb_pilot app unavailable");
        }
    }


    /**
     * Обработка отмены операции
     *
     * @throws IllegalStateException - при ошибке остановки текущего процесса
     */
    @Override
    public void cancelOperation() throws IllegalStateException {
        // Api.cancel reports false both for a nonzero killall exit code and for a failure to start
        // it; either case reaches the caller as this exception.
        if (!api.cancel()) {
            throw new IllegalStateException("Can't abort payment process");
        }
    }

    /** @class PurchaseThread
     *
     * Поток выполнения операции покупки
     */
    private class PurchaseThread extends Thread {

        /** @var listener
         *
         * Средство обработки результата операции
         */
        private CardModuleResultListener<OperationPurchaseResult> listener;

        /** @var op
         *
         * Параметры операции
         */
        private FinanceOperation op;

        /**
         * Both setters must run before start(), because run reads listener and op without checking
         * them for null.
         */
        public void setListener(CardModuleResultListener<OperationPurchaseResult> listener) {
            this.listener = listener;
        }

        public void setOperation(FinanceOperation op) {
            this.op = op;
        }

        /**
         * Исполняющая функция
         */
        @Override
        public void run() {
            // Each exit path below records exactly one outcome on the proxy and then calls
            // dispatch once.
            CardModuleResultProxy<OperationPurchaseResult> proxy = new CardModuleResultProxy<>(listener);

            Runnable localafter = new Runnable() {
                @Override
                public void run() {
                }
            };

            // The UI is asked to prompt for a card before the terminal process is started;
            // localafter is passed as a callback that does nothing.
            uilistener.onEvent(UserInterfaceEvent.CARD_REQUIRE, localafter);
            // Busy makes ModuleManager report NotReady, and only a later readiness check by
            // PinpadManager can set Ready again.
            pinpadManager.lock();
            OpResult res = api.purchase(op.getAmount(), OPERATION_TIMEOUT);
            log.debug("Operation result: " + res);

            //Если нужно закрыть день - закрываем и повторяем операцию
            if (res != null && res.getErrorcode() == 4134){
                log.info("Need close day.");
                OpResult closeResult = api.closeDay(OPERATION_TIMEOUT);
                log.debug("Closing day result: " + closeResult);
                // The retry happens only when the close-day result parsed with error code 0; a
                // null or nonzero result aborts with ERROR_MODULE and no card info.
                if (closeResult != null && closeResult.getErrorcode()==0){
                    log.info("Day succesfuly closed. Retrying to payment");
                    // The pinpad is marked Busy again before the second purchase.
                    pinpadManager.lock();
                    res = api.purchase(op.getAmount(), OPERATION_TIMEOUT);
                    log.debug("Operation result: " + res);
                } else {
                    log.error("Can't close day. Abort payment.");
                    proxy.onError(CardModuleError.ERROR_MODULE, "Can't finish operation", null);
                    proxy.dispatch();
                    return;
                }
            }

            if (res != null) {
                // The payment is always reported in RUB with "n/a" in the fourth field; opdate is
                // null if its date text could not be parsed.
                OperationPurchaseResult result = new OperationPurchaseResult(
                        op.getAmount(),
                        res.getOpdate(),
                        "n/a",
                        res.getOplink(),
                        res.getAuthcode(),
                        res.getTerminalId(),
                        res.getMerchant(),
                        Currency.getInstance("RUB")
                );
                
                // The hex card hash goes into the middle slot of PanHash, and the other two slots
                // stay empty.
                byte[] panHash = res.getPanhash() != null ? ByteUtils.convertFromHex(res.getPanhash()) : new byte[0];

                CardInfo ci = new CardInfo(
                    false,
                    res.getPan(),
                    new PanHash(new byte[0],panHash,new byte[0]),
                    res.getClient(),
                    res.getCardtype(),
                    res.getAppId(),
                    res.getTerminalId(),
                    res.getMerchant(),
                    res.getExpdate()
                );

                String rawCheque;
                // rawCheque is null when the cheque file was missing or empty.
                if ((rawCheque = res.getRawCheque()) != null){
                    ci.setRawCheque(rawCheque);
                }

                // Codes not listed in the codes bundle become ERROR_MODULE, and codes without a
                // message get the "undefined" text.
                CardModuleError errorType = ErrorConverter.getErrorType(res.getErrorcode());
                String message = ErrorConverter.getMessage(res.getErrorcode());

                // Success needs both a mapped ERROR_OK and a process exit status of 0; for
                // example, error code 0 with exit status 255 goes to onError as "message (0)".
                if (errorType == CardModuleError.ERROR_OK && res.isCanPay()) {
                    proxy.onResult(result, ci);
                } else {
                    proxy.onError(errorType, String.format("%s (%d)", message, res.getErrorcode()), ci);
                }
            } else {
                // This branch returns no card info because nothing could be parsed.
                proxy.onError(CardModuleError.ERROR_MODULE, "Can't finish operation", null);
            }

            proxy.dispatch();
        }
    }
}
