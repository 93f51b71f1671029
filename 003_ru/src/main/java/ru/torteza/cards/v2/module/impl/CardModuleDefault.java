/*
 * Runs each card operation (statement, purchase, deposit, balance, verify) on a worker thread
 * started through startThread, with all of them sharing one sequence in handle. A per-operation
 * CardHandler first asks the card connector for an operation descriptor and drives the card
 * processor with the amount and that descriptor. It then sends the online request carrying the
 * card data it read. Outcomes reach the caller's listener through a CardModuleResultProxy, and the
 * online call is serialized on the shared server connector. transfer is rejected at once, and
 * closing the business day does nothing here.
 */
package ru.torteza.cards.v2.module.impl;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.BankConnector;
import ru.torteza.cards.v2.connector.CardConnector;
import ru.torteza.cards.v2.connector.ServerConnector;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.connector.model.OperationStatementResult;
import ru.torteza.cards.v2.connector.model.OperationTransferResult;
import ru.torteza.cards.v2.connector.model.ServerConnectorError;
import ru.torteza.cards.v2.connector.model.ServerConnectorOperationResult;
import ru.torteza.cards.v2.connector.model.ServerConnectorResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.model.CardModuleResult;
import ru.torteza.cards.v2.model.PosCreatingException;
import ru.torteza.cards.v2.module.BankModule;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModuleBase;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cards.v2.module.CardModuleResultProxy;
import ru.torteza.cards.v2.module.EmergencyEventListener;
import ru.torteza.cards.v2.module.EventHelper;
import ru.torteza.cards.v2.module.OperationData;
import ru.torteza.cards.v2.module.PanHash;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.cards.v2.processor.CardProcessor;
import ru.torteza.cards.v2.processor.PanFilter;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.epp.EppDevice;

public class CardModuleDefault extends CardModuleBase {


    public CardModuleDefault(CardReader cardReader,
                             EppDevice epp,
                             UserInterfaceEventListener uiListener,
                             EmergencyEventListener emListener,
                             ServerConnector serverConnector,
                             PanFilter panFilter,
                             String processorCode,
                             Logger log,
                             Runnable sessionCloser) {
        super(cardReader, epp, uiListener, emListener, serverConnector, panFilter, processorCode, log, sessionCloser);
    }

    /**
     * Returns a new BankModuleDefault on each call. It returns null when there is no server
     * connector or the connector has no bank connector.
     */
    @Override
    public BankModule getBankModule() {
        if (serverConnector != null){
            BankConnector bc = serverConnector.getBankConnector();
            if (bc != null)
            return new  BankModuleDefault(bc,uiListener,serverConnector,log);
        }
        return null;
    }

    /**
     * Returns at once; this module does no close-day work.
     */
    @Override
    public void closeBusinessDay() {
        return;
    }

    /**
     * Two-phase contract used by handle. callProcessor must return a non-null result, and only
     * ERROR_OK lets the flow continue. callConnector then runs under the serverConnector lock with
     * that same result.
     */
    interface  CardHandler{
        CardModuleResult<CardData> callProcessor(CardConnector cc, CardProcessor cardProcessor)
                throws UnsupportedOperationException;
        ServerConnectorOperationResult callConnector(CardConnector cc , CardModuleResult<CardData> res);
    }

    /**
     * Fixed order: initialise the processor, get the connector, read the card, check for
     * interruption, send the online request, finish the processor, then report. Each failure
     * reports once through the proxy and returns early.
     */
    private void handle(CardModuleResultProxy proxy, CardHandler handler){
        try {
            CardProcessor cardProcessor;
            // The processor is chosen by whether the server connector supports EMV, and it is
            // initialised with the listeners, PIN provider, reader and PAN filter before any
            // handler uses it.
            cardProcessor = getCardProcessor(serverConnector.isEmvSupported());
            cardProcessor.init(uiListener,emListener,getPincodeProvider(uiListener),cardReader,panFilter);

            CardConnector cc = serverConnector.getCardConnector();
            if (cc == null){
                proxy.onError(CardModuleError.ERROR_MODULE,"No CardConnector",null);
                return;
            }

            CardModuleResult<CardData> res;
            // A processor error is passed through with empty text, and the connector is never
            // contacted.
            if ((res = handler.callProcessor(cc, cardProcessor)).getError() != CardModuleError.ERROR_OK){
                proxy.onError(res.getError(),"",null);
                return;
            }

            // isInterrupted does not clear the flag. A cancel that arrives after the card is read
            // but before the online step is reported as ERROR_USER_CANCEL.
            if (Thread.currentThread().isInterrupted()) {
                proxy.onError(CardModuleError.ERROR_USER_CANCEL,"",null);
                return;
            }

            EventHelper eh = new EventHelper(uiListener, log);
            eh.eventWait(UserInterfaceEvent.ONLINE_REQUEST);
            // From this point the operation is marked as no longer cancellable, just before the
            // online request is sent.
            canCancel = false;
            ServerConnectorOperationResult opResult;
            // Locking on the connector object means that modules sharing one ServerConnector send
            // online requests one at a time.
            synchronized (serverConnector){
                opResult = handler.callConnector(cc, res);
            }

            // finish receives the online result whether or not it succeeded, and always before the
            // listener is told.
            cardProcessor.finish(opResult);

            if (opResult.getError() == ServerConnectorError.OK) {
                log.info("opResult data:" + opResult.getData());
                OperationResult opres = opResult.getData();
                CardData cd = res.getData();
                // Card identity comes from the processor's CardData, while terminal and merchant
                // come from the server's OperationResult.
                CardInfo ci = new CardInfo(cd.isIinCard(),cd.getSecurePan(),
                        new PanHash(cd.getPanHashMd5(),cd.getPanHashSha1(),cd.getPanHashSha256()),
                        cd.getCardHolder(),cd.getAppName(),cd.getAppID(),opres.getTerminal(),opres.getMerchant());
                proxy.onResult(opResult.getData(),ci);
            }else{
                // Three server errors map to module errors of the same name; every other code
                // becomes ERROR_MODULE. The server's text is passed along as the message.
                switch (opResult.getError()){
                    case ERROR_INSUFFICIENT_FUNDS:
                        proxy.onError(CardModuleError.ERROR_INSUFFICIENT_FUNDS,opResult.getText(),null);
                        break;
                    case ERROR_NEGATIVE_PIN_LIMIT_EXCEEDED:
                        proxy.onError(CardModuleError.ERROR_NEGATIVE_PIN_LIMIT_EXCEEDED,opResult.getText(),null);
                        break;
                    case ERROR_WRONG_PIN:
                        proxy.onError(CardModuleError.ERROR_WRONG_PIN,opResult.getText(),null);
                        break;
                    default:
                        proxy.onError(CardModuleError.ERROR_MODULE,opResult.getText(),null);
                        break;
                }
            }
        } catch (UnsupportedOperationException ex){
            proxy.onError(CardModuleError.ERROR_NOT_SUPPORTED,
                    ex.getMessage(),null);
        } catch (PosCreatingException ex){
            proxy.onError(CardModuleError.ERROR_MODULE,ex.getMessage(),null);
        }

    }

    @Override
    public void transfer(OperationData operationData, CardModuleResultListener<OperationTransferResult> listener) {
        // Throws on the caller's thread; no worker is started, and the listener is never called.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void statement(final CardModuleResultListener<OperationStatementResult> listener) {
        // The proxy is created on the caller's thread and shared by startThread and handle, so
        // both report to the same listener.
        final CardModuleResultProxy<OperationStatementResult> proxy = new CardModuleResultProxy<>(listener);
        startThread("Statement", proxy, new Runnable() {
            @Override
            public void run() {
                handle(proxy, new CardHandler() {
                    @Override
                    public CardModuleResult<CardData> callProcessor(CardConnector cc, CardProcessor cardProcessor)
                            throws UnsupportedOperationException {
                        ServerConnectorResult descriptorResult;
                        // The first connector call passes null data only to obtain the descriptor
                        // that drives the processor; no amount applies, so 0 is passed.
                        descriptorResult = cc.statement(null);
                        CardModuleResult<CardData> res;
                        res = cardProcessor.process(0, descriptorResult.getOperationDescriptor());
                        return res;
                    }
                    @Override
                    public ServerConnectorOperationResult callConnector(CardConnector cc, CardModuleResult<CardData> res){
                        return cc.statement(res.getData());
                    }
                });
            }
        });
    }

    @Override
    public void purchase(final FinanceOperation op, final CardModuleResultListener<OperationPurchaseResult> listener) {
        final CardModuleResultProxy<OperationPurchaseResult> proxy = new CardModuleResultProxy<>(listener);
        startThread("Purchase", proxy, new Runnable() {
            @Override
            public void run() {
                handle(proxy, new CardHandler() {
                    @Override
                    public CardModuleResult<CardData> callProcessor(CardConnector cc, CardProcessor cardProcessor)
                            throws UnsupportedOperationException {
                        ServerConnectorResult descriptorResult;
                        // The descriptor request carries neither an operation nor card data. The
                        // amount comes from op, and the second call sends the same op together
                        // with the card data read.
                        descriptorResult = cc.purchase(null,null);
                        CardModuleResult<CardData> res;
                        res = cardProcessor.process(op.getAmount(), descriptorResult.getOperationDescriptor());
                        return res;
                    }
                    @Override
                    public ServerConnectorOperationResult callConnector(CardConnector cc, CardModuleResult<CardData> res){
                        return cc.purchase(op, res.getData());
                    }
                });
            }
        });
    }

    @Override
    public void deposit(final CardModuleResultListener<OperationDepositResult> listener) {
        final CardModuleResultProxy<OperationDepositResult> proxy = new CardModuleResultProxy<>(listener);
        startThread("Deposit", proxy, new Runnable() {
            @Override
            public void run() {
                handle(proxy, new CardHandler() {
                    // The handler field carries the amount entered in callProcessor over to
                    // callConnector, which relies on handle always calling them in that order.
                    FinanceOperation op;
                    @Override
                    public CardModuleResult<CardData> callProcessor(CardConnector cc, CardProcessor cardProcessor)
                            throws UnsupportedOperationException {

                        // A null operation is treated as a user cancel: handle stops on the error,
                        // and callConnector never runs.
                        op = getFinanceOperation(false,null);
                        if (op != null) {
                            ServerConnectorResult descriptorResult;
                            descriptorResult = cc.deposit(null, null, null);
                            return cardProcessor.process(op.getAmount(), descriptorResult.getOperationDescriptor());
                        }
                        else {
                            return new CardModuleResult<>(CardModuleError.ERROR_USER_CANCEL, null);
                        }
                    }

                    @Override
                    public ServerConnectorOperationResult callConnector(CardConnector cc, CardModuleResult<CardData> res){
                        // The middle argument is always null in this flow.
                        return cc.deposit(op, null, res.getData());
                    }
                });
            }
        });
    }

    @Override
    public void balance(final CardModuleResultListener<OperationBalanceResult> listener) {
        final CardModuleResultProxy<OperationBalanceResult> proxy = new CardModuleResultProxy<>(listener);
        startThread("Balance", proxy, new Runnable() {
            @Override
            public void run() {
                handle(proxy, new CardHandler() {
                    @Override
                    public CardModuleResult<CardData> callProcessor(CardConnector cc, CardProcessor cardProcessor)
                            throws UnsupportedOperationException {
                        ServerConnectorResult descriptorResult;
                        // Same pattern as statement: null for the descriptor request, amount 0,
                        // then the card data in the second call.
                        descriptorResult = cc.balance(null);
                        CardModuleResult<CardData> res;
                        res = cardProcessor.process(0, descriptorResult.getOperationDescriptor());
                        return res;
                    }

                    @Override
                    public ServerConnectorOperationResult callConnector(CardConnector cc, CardModuleResult<CardData> res){
                        return cc.balance(res.getData());
                    }
                });
            }
        });
    }

    @Override
    public void verify(final CardModuleResultListener<OperationResult> listener) {
        final CardModuleResultProxy<OperationResult> proxy = new CardModuleResultProxy<>(listener);
        startThread("Verify", proxy, new Runnable() {
            @Override
            public void run() {
                handle(proxy, new CardHandler() {
                    @Override
                    public CardModuleResult<CardData> callProcessor(CardConnector cc, CardProcessor cardProcessor)
                            throws UnsupportedOperationException {
                        ServerConnectorResult descriptorResult;
                        // Verification runs with amount 0; the card data read is sent in the
                        // second call.
                        descriptorResult = cc.verify(null);
                        CardModuleResult<CardData> res;
                        res = cardProcessor.process(0, descriptorResult.getOperationDescriptor());
                        return res;
                    }

                    @Override
                    public ServerConnectorOperationResult callConnector(CardConnector cc,CardModuleResult<CardData> res){
                        return cc.verify(res.getData());
                    }
                });
            }
        });
    }


}
