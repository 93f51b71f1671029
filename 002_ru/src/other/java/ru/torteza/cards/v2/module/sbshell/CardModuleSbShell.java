/*
 * Connects the card service's PosCardModule contract to Api. A purchase runs on a new
 * PurchaseThread and returns at once. That thread announces CARD_REQUIRE, locks the PinpadManager
 * and runs the payment, closing the day and retrying once when needed. It then reports through a
 * CardModuleResultProxy. Closing the day and cancelling run on the caller's thread. Every call
 * goes through the one Api passed in, so its synchronized methods serialize a purchase against
 * readiness checks and other purchases.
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
import ru.torteza.utils.b;

/**
 * Связка с ядром сервиса карт.
 */
public class CardModuleSbShell extends PosCardModule {
    
    private final Api api;
    private final PinpadManager pinpadManager;   
    
    /**
     *  Таймаут для исполнения команды sb_pilot, в миллисекундах.
     */
    private static final long OPERATION_TIMEOUT = 4 * 60 * 1000; // 240 sec
    
    
    /**
     * Package-private; ModuleManager passes its shared Api and PinpadManager. The inherited log is
     * handed to NotificationsQueue on every construction.
     */
    CardModuleSbShell(UserInterfaceEventListener uiListener, Api api,
            EmergencyEventListener emListener, Runnable closer, PinpadManager manager) {
        super(uiListener, emListener, closer);
        this.api = api;
        this.pinpadManager = manager;

        NotificationsQueue.start(log);
    }
    

    /**
     * Returns immediately; the listener hears the outcome later from the new thread, and each call
     * gets its own thread.
     */
    @Override
    public void purchase(FinanceOperation op, CardModuleResultListener<OperationPurchaseResult> listener) {
        log.info("Start purchase. Operation: " + op.toString());
        
        PurchaseThread pThread = new PurchaseThread();
        pThread.setListener(listener);
        pThread.setOperation(op);
        pThread.start();
    }

    
    @Override
    public void closeBusinessDay() {
        OpResult res;
        log.info("Close day");
        // Blocks the caller up to OPERATION_TIMEOUT, 240000 ms; a null result, from a timeout or
        // an unparsable result file, is only logged and never reported to the caller.
        if ((res = api.closeDay(OPERATION_TIMEOUT)) != null) {
            log.info("Close day result: " + res.getResultcode());
        } else {
            log.error("sb_pilot app unavailable");
        }
    }

    
    @Override
    public void cancelOperation() throws IllegalStateException {
        // Failure to kill the program surfaces as IllegalStateException; on success the purchase
        // blocked in execute goes on and reports whatever the result files then hold.
        if (!api.cancel())
            throw new IllegalStateException("Can't abort payment process");
    }
    
    
    
    
    /**
     * Single-use worker; setListener and setOperation are called before start, and Thread.start
     * guarantees the new thread sees these plain fields.
     */
    private class PurchaseThread extends Thread {
        
        private CardModuleResultListener<OperationPurchaseResult> listener;
        private FinanceOperation op;
        
        public void setListener(CardModuleResultListener<OperationPurchaseResult> listener) {
            this.listener = listener;
        }
        
        
        public void setOperation(FinanceOperation operation) {
            this.op = operation;
        }
        
        @Override
        public void run() {
            OpResult res;
            
            // прокси для передачи результата слушателю
            CardModuleResultProxy<OperationPurchaseResult> proxy =
                    new CardModuleResultProxy<>(listener);

            // ничего не делаем, когда закончили работу с картой
            Runnable localafter = new Runnable() {
                @Override
                public void run() {}
            };
            
            // информируем сервис о запросе карты
            uilistener.onEvent(UserInterfaceEvent.CARD_REQUIRE, localafter);
            // не позволяем запускать пинпад
            pinpadManager.lock();
            // непосредственно оплата
            res = api.purchase(op.getAmount(), OPERATION_TIMEOUT);
            // отладка
            log.debug("Operation result: " + res);
            
            // если требуется закрытие дня, то закрываем день.
            if (res != null && res.getErrorcode() == 4134) {
                // Error code 4134 triggers one close-day and one retry; if the retry returns 4134
                // again it falls through to the normal error handling below, with no second close.
                log.info("Need close day.");
                
                // если не удалось закрыть день, то отваливаемся.
                OpResult closeDayRes = api.closeDay(OPERATION_TIMEOUT);
                log.debug("Closing day result: " + closeDayRes);
                // Returning here skips the dispatch at the end, so dispatch runs exactly once on
                // each path.
                if (closeDayRes == null || closeDayRes.getErrorcode() != 0) {
                    log.error("Can't close day. Abort payment.");
                    proxy.onError(CardModuleError.ERROR_MODULE, "Can't finish operation", null);
                    proxy.dispatch();
                    
                    return;
                }
                log.info("Day succesfuly closed. Retrying to payment");
                
                // снова блокируем пинпад
                pinpadManager.lock();
                // снова платимся
                res = api.purchase(op.getAmount(), OPERATION_TIMEOUT);
                // отладка
                log.debug("Operation result: " + res);
            }
            
            
            // A null res, from a timeout or unparsable output, goes to the else branch as
            // ERROR_MODULE with no CardInfo.
            if (res != null) {
                
                // модель результата операции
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
                       
                
                // конвертация pan-hash        
                byte[] panHash;
                // parseResult replaces a missing pan hash with an empty string, so getPanhash is
                // not null here and an empty string is also passed to b.convertFromHex.
                if (res.getPanhash() != null) {
                    panHash = b.convertFromHex(res.getPanhash());
                } else {
                    panHash = new byte[0];
                }

                // модель данных по карте
                CardInfo ci = new CardInfo( 
                    false,
                    res.getPan(),
                    new PanHash(new byte[0], panHash, new byte[0]),
                    res.getClient(),
                    res.getCardtype(),
                    res.getAppId(),
                    res.getTerminalId(),
                    res.getMerchant(),
                    res.getExpdate()
                );
        
                
                // при наличии сырой квитанции передаём её в CardInfo
                String rawCheque;
                // getRawCheque is not null after parseResult, so an empty cheque is stored as an
                // empty string.
                if ((rawCheque = res.getRawCheque()) != null)
                    ci.setRawCheque(rawCheque);
                
                // получаем тип ошибки операции
                CardModuleError errorType = ErrorConverter.getErrorType(res.getErrorcode());
                // сообщение об ошибке по её коду
                String message = ErrorConverter.getMessage(res.getErrorcode());
                
                // в зависимости от кода возврата скрипта (exitValue) и errortype 
                // вызываем onResult либо onError
                if (errorType == CardModuleError.ERROR_OK && res.isCanPay()) {
                    // Success needs both the error code mapped to ERROR_OK through the codes
                    // bundle and script exit code 0; an ERROR_OK code with exit code 1 still goes
                    // to onError.
                    proxy.onResult(result, ci);
                } else {
                    // For code 4134 the message is the text under err.4134 followed by (4134).
                    proxy.onError(errorType, String.format("%s (%d)", message, res.getErrorcode()), ci);
                }
                
            } else {
                // неизвестная ошибка. ERROR_MODULE с понятным сообщением
                proxy.onError(CardModuleError.ERROR_MODULE, "Can't finish operation", null);
            }

            // передаём результат: вызывается onResult либо onError
            proxy.dispatch();
        }
    }
}
