/*
 * Base session object for a POS terminal. The constructor stores the UI and emergency listeners
 * and a close callback, marks the session opened, and starts the notification queue. closeSession
 * runs the callback on a separate thread and then waits there for the SESSION_CLOSED event.
 * getCardData answers at once with an IIN-flagged record. Deposit, balance, verify, transfer and
 * statement each report ERROR_NOT_SUPPORTED to their listener straight away. The class is
 * abstract, so a subclass is what gets created.
 */
package ru.torteza.cards.v2.posterminal;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.connector.model.OperationStatementResult;
import ru.torteza.cards.v2.connector.model.OperationTransferResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.BankModule;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleCardDataListener;
import ru.torteza.cards.v2.module.CardModuleCardWaitListener;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cards.v2.module.EmergencyEventListener;
import ru.torteza.cards.v2.module.EventHelper;
import ru.torteza.cards.v2.module.NotificationsQueue;
import ru.torteza.cards.v2.module.OperationData;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;

public abstract class PosCardModule implements CardModule  {
 
    /**
     * Callback from the owning manager. PosModuleManager passes one that clears its stored
     * session, so running it lets a new session be opened.
     */
    protected final Runnable sessionCloser;
    protected final UserInterfaceEventListener uilistener;
    protected final EmergencyEventListener emListener;

    protected final Logger log = Logger.getLogger("cardmodule");

    public PosCardModule(UserInterfaceEventListener uiListener, EmergencyEventListener emListener, Runnable sessionCLoser) {
        this.sessionCloser = sessionCLoser;
        this.uilistener = uiListener;
        this.emListener = emListener;
        
        // The field is declared further down with no initializer, so nothing resets this
        // assignment after the constructor body runs.
        opened = true;
        
        //Старт очереди уведомлений!!!
        NotificationsQueue.start(log);
    }
    
    /**
     * Set true in the constructor. It is volatile so that reads on other threads see the latest
     * write without locking.
     */
    protected volatile boolean opened;
    
    @Override
    public void closeSession(boolean resetReverse) throws IllegalStateException {
        log.info("closeSession");
        // The close work runs on its own thread, so closeSession returns at once and the caller
        // never blocks while waiting for SESSION_CLOSED.
        Thread th = new Thread(new Runnable(){
            @Override
            public void run() {
               // The helper is built before the close callback runs, and eventWait is called only
               // after the callback has returned.
               final EventHelper eh = new EventHelper(uilistener, log);
               sessionCloser.run();
               eh.eventWait(UserInterfaceEvent.SESSION_CLOSED);
            }
        }, "Session closer");
        th.start();
    }

    @Override
    public void cancelOperation() throws IllegalStateException {
        // There is no cancellation support, so every call ends in IllegalStateException and
        // callers must catch it.
        throw new IllegalStateException("Not supported yet.");
    }

    @Override
    public void waitCard(CardModuleCardWaitListener listener) {
        // Reports not-supported through the listener, with an empty message, instead of throwing
        // as cancelOperation does.
        listener.onError(CardModuleError.ERROR_NOT_SUPPORTED, "");
    }

    @Override
    public void getCardData(final CardModuleCardDataListener listener) {
        // Runs synchronously on the caller's thread. It hands over a new CardData in which the
        // only field set here is the IIN flag.
        CardData cd = new CardData();
        cd.setIinCard (true);
        listener.onCardData (cd);
    }

    @Override
    public BankModule getBankModule() {
        // There is no bank module, so callers must handle a null result.
        return null;
    }

    @Override
    public void deposit(CardModuleResultListener<OperationDepositResult> listener) {
        // All five banking operations follow this pattern. onError is called at once on the
        // calling thread with ERROR_NOT_SUPPORTED, a Russian message naming the operation, and
        // null as the third argument.
        listener.onError(CardModuleError.ERROR_NOT_SUPPORTED, 
                "Операция пополнения средств не поддерживается", null);
    }

    @Override
    public void balance(CardModuleResultListener<OperationBalanceResult> listener) {
        listener.onError(CardModuleError.ERROR_NOT_SUPPORTED, 
                "Операция запроса баланса не поддерживается", null);
    }

    @Override
    public void verify(CardModuleResultListener<OperationResult> listener) {
        listener.onError(CardModuleError.ERROR_NOT_SUPPORTED, 
                "Операция проверки держателя/карты не поддерживается", null);
    }

    @Override
    public void transfer(OperationData operationData, CardModuleResultListener<OperationTransferResult> listener) {
        listener.onError(CardModuleError.ERROR_NOT_SUPPORTED, 
                "Операция перевода средств не поддерживается", null);
    }

    @Override
    public void statement(CardModuleResultListener<OperationStatementResult> listener) {
        listener.onError(CardModuleError.ERROR_NOT_SUPPORTED, 
                "Операция запроса мини-выписки не поддерживается", null);
    }
    
}
