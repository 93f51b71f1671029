/*
 * Runs card operations for one session: statement, purchase, deposit, balance and verify each
 * start a named worker thread and hand an anonymous CardHandler to handle. handle prepares a card
 * processor and runs the handler's first phase, which asks the card connector for an operation
 * descriptor with no card data and then reads the card against it. If that phase succeeds and the
 * thread was not interrupted, handle runs the second phase, which sends the card data to the host
 * while holding the server connector's lock. The host's answer, or a mapped error code, reaches
 * the caller's listener through a CardModuleResultProxy, and a bank module can be built on demand
 * from the same server connector.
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
import ru.torteza.hdw.dev.epp.EncryptedPinPad;

/**
 * Default implementation of the card module
 *
 *
 */
public class CardModuleDefault extends CardModuleBase {

    public CardModuleDefault(CardReader cardReader, EncryptedPinPad epp, UserInterfaceEventListener uiListener, EmergencyEventListener emListener, ServerConnector serverConnector, PanFilter panFilter, String processorCode, Logger log, Runnable sessionCloser) {
        super(cardReader, epp, uiListener, emListener, serverConnector, panFilter, processorCode, log, sessionCloser);
    }


    /**
     * Returns null when there is no server connector or it offers no bank connector; otherwise
     * each call builds a new BankModuleDefault that shares this module's UI listener, server
     * connector and logger.
     */
    @Override
    public BankModule getBankModule() {
        BankConnector bc;
        if ((serverConnector == null) || ((bc = serverConnector.getBankConnector()) == null)) {
            return null;
        } else {
            return new BankModuleDefault(bc, uiListener, serverConnector, log);
        }
    }

    @Override
    public void closeBusinessDay() {
    }

    /**
     * Two phases of one card operation, called by handle in this order: callProcessor reads the
     * card and must return ERROR_OK for callConnector to run; callConnector then sends the read
     * card data to the host and runs inside the lock on serverConnector.
     */
    interface CardHandler {
        public CardModuleResult<CardData> callProcessor(final CardConnector cc, CardProcessor cardProcessor) throws UnsupportedOperationException;

        public ServerConnectorOperationResult callConnector(final CardConnector cc, final CardModuleResult<CardData> res);
    }

    /**
     * Runs on the operation's worker thread; each path ends in a single onError or onResult on the
     * proxy, except exceptions other than the two caught below, which propagate without a report.
     */
    private void handle(final CardModuleResultProxy proxy, final CardHandler handler) {
        try {
            // The processor type depends on whether the host supports EMV, and init must run
            // before the handler's first phase uses the processor.
            final CardProcessor cardProcessor = getCardProcessor(serverConnector.isEmvSupported());

            cardProcessor.init(uiListener, emListener, getPincodeProvider(uiListener), cardReader, panFilter);
            final CardConnector cc = serverConnector.getCardConnector();
            // Checked before the handler runs, so a missing card connector is reported without
            // touching the card.
            if (cc == null) {
                proxy.onError(CardModuleError.ERROR_MODULE, "No CardConnector", null);
                return;
            }
            final CardModuleResult<CardData> res = handler.callProcessor(cc, cardProcessor);
            if (res.getError() != CardModuleError.ERROR_OK) {
                // The card phase's own error code is passed on unchanged with empty text; for
                // example a cancelled deposit amount arrives here as ERROR_USER_CANCEL.
                proxy.onError(res.getError(), "", null);
                return;
            }

            // Interruption is the cancel signal seen here, checked once, after the card is read
            // and before the host is contacted; an interrupt that comes later is not noticed by
            // this method.
            if (Thread.currentThread().isInterrupted()) {
                proxy.onError(CardModuleError.ERROR_USER_CANCEL, "", null);
                return;
            }
            EventHelper eh = new EventHelper(uiListener, log);
            eh.eventWait(UserInterfaceEvent.ONLINE_REQUEST);
            // From here on the operation counts as non-cancellable, since the online request to
            // the host is about to be sent.
            canCancel = false;
            final ServerConnectorOperationResult opResult;
            // Locking on the shared serverConnector keeps host requests from concurrent
            // operations, such as card threads or a bank module built from the same connector,
            // from overlapping.
            synchronized (serverConnector) {
                opResult = handler.callConnector(cc, res);
            }
            // The processor is told the host's result whether it succeeded or failed, and before
            // the listener hears anything.
            cardProcessor.finish(opResult);

            if (opResult.getError() == ServerConnectorError.OK) {
                log.info("opResult data:" + opResult.getData());
                OperationResult opres = opResult.getData();
                CardData cd = res.getData();
                // CardInfo joins card details gathered in the card phase with the terminal and
                // merchant returned by the host.
                CardInfo ci = new CardInfo(
                        cd.isIinCard(),
                        cd.getSecurePan(),
                        new PanHash(cd.getPanHashMd5(), cd.getPanHashSha1(), cd.getPanHashSha256()),
                        cd.getCardHolder(),
                        cd.getAppName(),
                        cd.getAppID(),
                        opres.getTerminal(),
                        opres.getMerchant()
                );

                proxy.onResult(opResult.getData(), ci);

            } else {

                // Only three host errors keep their own meaning; any other error becomes
                // ERROR_MODULE, and in every case the host's text goes along.
                switch (opResult.getError()) {
                    case ERROR_INSUFFICIENT_FUNDS:
                        proxy.onError(CardModuleError.ERROR_INSUFFICIENT_FUNDS, opResult.getText(), null);
                        break;
                    case ERROR_NEGATIVE_PIN_LIMIT_EXCEEDED:
                        proxy.onError(CardModuleError.ERROR_NEGATIVE_PIN_LIMIT_EXCEEDED, opResult.getText(), null);
                        break;
                    case ERROR_WRONG_PIN:
                        proxy.onError(CardModuleError.ERROR_WRONG_PIN, opResult.getText(), null);
                        break;
                    default:
                        proxy.onError(CardModuleError.ERROR_MODULE, opResult.getText(), null);
                        break;
                }
            }
            return;
        } catch (UnsupportedOperationException ex) {
            proxy.onError(CardModuleError.ERROR_NOT_SUPPORTED, ex.getMessage(), null);
        } catch (PosCreatingException ex) {
            proxy.onError(CardModuleError.ERROR_MODULE, ex.getMessage(), null);
        }
    }

	/**
	 * Throws on the caller's thread at once, so no worker thread starts and the listener is never
	 * called.
	 */
	@Override
	public void transfer(OperationData operationData, CardModuleResultListener<OperationTransferResult> listener) {
		throw new UnsupportedOperationException("Not supported yet."); 		
	}
	
    @Override
    public void statement(CardModuleResultListener<OperationStatementResult> listener) {
        final CardModuleResultProxy proxy = new CardModuleResultProxy(listener);
        startThread("Statement", proxy, new Runnable() {

            @Override
            public void run() {

                handle(proxy,
                        new CardHandler() {
                            public CardModuleResult<CardData> callProcessor(final CardConnector cc, CardProcessor cardProcessor) throws UnsupportedOperationException {
                                // Passing null asks the connector only for the operation
                                // descriptor; the card processor needs it before any card data
                                // exists, and the real statement request is made in callConnector.
                                ServerConnectorOperationResult serverConnectorOperationResult = cc.statement(null);
                                final CardModuleResult<CardData> res = cardProcessor.process(0, serverConnectorOperationResult.getOperationDescriptor());
                                return res;
                            }

                            public ServerConnectorOperationResult callConnector(final CardConnector cc, final CardModuleResult<CardData> res) {
                                return cc.statement(res.getData());
                            }
                        }
                );
            }
        });

    }

    @Override
    public void purchase(final FinanceOperation op, CardModuleResultListener<OperationPurchaseResult> listener) {
        final CardModuleResultProxy proxy = new CardModuleResultProxy(listener);
        startThread("Purchase", proxy, new Runnable() {

            @Override
            public void run() {

                handle(proxy,
                        new CardHandler() {
                            // The purchase amount from op drives card processing, while op itself
                            // is sent to the host only in the second phase together with the card
                            // data.
                            public CardModuleResult<CardData> callProcessor(final CardConnector cc, CardProcessor cardProcessor) throws UnsupportedOperationException {
                                ServerConnectorOperationResult serverConnectorOperationResult = cc.purchase(null, null);
                                final CardModuleResult<CardData> res = cardProcessor.process(op.getAmount(), serverConnectorOperationResult.getOperationDescriptor());
                                return res;
                            }

                            public ServerConnectorOperationResult callConnector(final CardConnector cc, final CardModuleResult<CardData> res) {
                                return cc.purchase(op, res.getData());
                            }
                        }
                );
            }
        });

    }

    @Override
    public void deposit(CardModuleResultListener<OperationDepositResult> listener) {
        final CardModuleResultProxy proxy = new CardModuleResultProxy(listener);
        startThread("Deposit", proxy, new Runnable() {

            @Override
            public void run() {

                handle(proxy,
                        new CardHandler() {
                            // Set in the first phase and read in the second, so the amount
                            // obtained once is the one both processed on the card and sent to the
                            // host.
                            FinanceOperation op;

                            public CardModuleResult<CardData> callProcessor(final CardConnector cc, CardProcessor cardProcessor) throws UnsupportedOperationException {

                                // A null result means no amount was obtained, and the card is then
                                // never read.
                                op = getFinanceOperation(false, null);
                                if (op != null) {
                                    ServerConnectorOperationResult serverConnectorOperationResult = cc.deposit(null, null, null);
                                    final CardModuleResult<CardData> res = cardProcessor.process(op.getAmount(), serverConnectorOperationResult.getOperationDescriptor());

                                    return res;
                                } else {
                                    // Returning an error result makes handle report
                                    // ERROR_USER_CANCEL and skip callConnector, so no deposit
                                    // reaches the host.
                                    return new CardModuleResult<CardData>(CardModuleError.ERROR_USER_CANCEL, null);
                                }
                            }

                            public ServerConnectorOperationResult callConnector(final CardConnector cc, final CardModuleResult<CardData> res) {
                                // The middle argument is null here, unlike the bank module's
                                // deposit, which fills it from the "PAN" form value; the card's
                                // own data goes in the third argument instead.
                                return cc.deposit(op, null, res.getData());
                            }
                        }
                );
            }
        });

    }

    @Override
    public void balance(CardModuleResultListener<OperationBalanceResult> listener) {
        final CardModuleResultProxy proxy = new CardModuleResultProxy(listener);
        startThread("Balance", proxy, new Runnable() {

            @Override
            public void run() {

                handle(proxy,
                        new CardHandler() {
                            public CardModuleResult<CardData> callProcessor(final CardConnector cc, CardProcessor cardProcessor) throws UnsupportedOperationException {
                                ServerConnectorOperationResult serverConnectorOperationResult = cc.balance(null);
                                // Balance moves no money, so the card is processed with an amount
                                // of 0, as for statement and verify.
                                final CardModuleResult<CardData> res = cardProcessor.process(0, serverConnectorOperationResult.getOperationDescriptor());
                                return res;
                            }

                            public ServerConnectorOperationResult callConnector(final CardConnector cc, final CardModuleResult<CardData> res) {
                                return cc.balance(res.getData());
                            }
                        }
                );
            }
        });

    }

    @Override
    public void verify(CardModuleResultListener<OperationResult> listener) {
        final CardModuleResultProxy proxy = new CardModuleResultProxy(listener);
        startThread("Verify", proxy, new Runnable() {

            @Override
            public void run() {

                handle(proxy,
                        new CardHandler() {
                            public CardModuleResult<CardData> callProcessor(final CardConnector cc, CardProcessor cardProcessor) throws UnsupportedOperationException {
                                // As in the other handlers, the first verify call carries no card
                                // data and only supplies the descriptor; the second carries the
                                // card data read by the processor.
                                ServerConnectorOperationResult serverConnectorOperationResult = cc.verify(null);
                                final CardModuleResult<CardData> res = cardProcessor.process(0, serverConnectorOperationResult.getOperationDescriptor());
                                return res;
                            }

                            public ServerConnectorOperationResult callConnector(final CardConnector cc, final CardModuleResult<CardData> res) {
                                return cc.verify(res.getData());
                            }
                        }
                );
            }
        });
    }

}
