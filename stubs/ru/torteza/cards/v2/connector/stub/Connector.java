package ru.torteza.cards.v2.connector.stub;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;

import ru.torteza.cards.v2.connector.BankConnector;
import ru.torteza.cards.v2.connector.CardConnector;
import ru.torteza.cards.v2.connector.driver.AbstractServerConnector;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.ICCRelatedResponseData;
import ru.torteza.cards.v2.connector.model.OperationAccountsResult;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.connector.model.OperationFeeResult;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.connector.model.OperationStatementResult;
import ru.torteza.cards.v2.connector.model.OperationTransferResult;
import ru.torteza.cards.v2.connector.model.ServerConnectorError;
import ru.torteza.cards.v2.connector.model.ServerConnectorOperationDescriptor;
import ru.torteza.cards.v2.connector.model.ServerConnectorOperationResult;
import ru.torteza.cards.v2.connector.model.TransactionType;
import ru.torteza.cards.v2.connector.sequence.PropertySequence;

/**
 * Stand-in for the card processing host connector (card module connector type {@code stub}): the
 * bank's authorisation server is not here. It opens no connection; it numbers each request in the
 * work dir's sequence file and declines it (the host's answer code 05, "do not honour"), so no card
 * operation is ever approved. Asked without card data, it names the operation (transaction type and
 * processing code) as the card processor needs. Its bank operations (no card) are declined the same
 * way. It has no keys to hand out.
 */
public class Connector extends AbstractServerConnector implements CardConnector, BankConnector {

    /** The host's answer code of every request: 05, do not honour. */
    private static final String DECLINE_CODE = "05";

    private final PropertySequence stan;

    public Connector(File workDir) {
        super(workDir, "stan.properties");
        stan = new PropertySequence(seqFile, "stan");
    }

    @Override
    public Locale getConnectorLocale() {
        return new Locale("ru");
    }

    /** Every answer of the stand-in host is a decline. */
    @Override
    protected ServerConnectorError getServerConnectorError(Object answerCode) {
        return ServerConnectorError.ERROR_COMMON;
    }

    /** The descriptor when no card is given yet, else the host's decline of the request. */
    private <T extends OperationResult> ServerConnectorOperationResult<T> answer(TransactionType type, int processingCode,
            FinanceOperation op, CardData cardData) {
        if (cardData == null) {
            return new ServerConnectorOperationResult<>(new ServerConnectorOperationDescriptor(type, (byte) processingCode));
        }
        logRequest(op, cardData, log);
        return decline(type);
    }

    /** The host's decline: the request numbered in the sequence file, the answer code 05. */
    private <T extends OperationResult> ServerConnectorOperationResult<T> decline(TransactionType type) {
        String number;
        try {
            number = stan.next();
        } catch (IOException ex) {
            log.error("Sequence error:" + ex.getMessage(), ex);
            return new ServerConnectorOperationResult<>(ServerConnectorError.ERROR_IO, ex.getMessage());
        }
        ICCRelatedResponseData icc = new ICCRelatedResponseData();
        icc.setAuthorisationResponseCode(DECLINE_CODE.getBytes());
        String text = MessageFormat.format(getConnectorBundle(getConnectorLocale()).getString("declined"), number, DECLINE_CODE);
        log.info("Request " + number + " (" + type + "): " + text);
        return new ServerConnectorOperationResult<>(getServerConnectorError(DECLINE_CODE), text, icc);
    }

    @Override
    public ServerConnectorOperationResult<OperationResult> verify(CardData cardData) {
        return answer(TransactionType.Inquiry, 0x31, null, cardData);
    }

    @Override
    public ServerConnectorOperationResult<OperationBalanceResult> balance(CardData cardData) {
        return answer(TransactionType.Inquiry, 0x31, null, cardData);
    }

    @Override
    public ServerConnectorOperationResult<OperationStatementResult> statement(CardData cardData) {
        return answer(TransactionType.Inquiry, 0x31, null, cardData);
    }

    @Override
    public ServerConnectorOperationResult<OperationAccountsResult> accounts(CardData cardData) {
        return answer(TransactionType.Inquiry, 0x31, null, cardData);
    }

    @Override
    public ServerConnectorOperationResult<OperationPurchaseResult> purchase(FinanceOperation operation, CardData cardData) {
        return answer(TransactionType.Goods, 0x00, operation, cardData);
    }

    @Override
    public ServerConnectorOperationResult<OperationPurchaseResult> payment(FinanceOperation operation, CardData cardData) {
        return answer(TransactionType.Payment, 0x50, operation, cardData);
    }

    @Override
    public ServerConnectorOperationResult<OperationDepositResult> deposit(FinanceOperation operation, AccountInfo accountInfo, CardData cardData) {
        return answer(TransactionType.CashDeposit, 0x21, operation, cardData);
    }

    @Override
    public ServerConnectorOperationResult<OperationDepositResult> p2pcashTransfer(FinanceOperation transfer, CardData fromCard) {
        return answer(TransactionType.Transfer, 0x40, transfer, fromCard);
    }

    @Override
    public ServerConnectorOperationResult<OperationFeeResult> p2pTransferCalcFee(FinanceOperation transfer, CardData fromCard, String cardToNumber) {
        return answer(TransactionType.Transfer, 0x40, transfer, fromCard);
    }

    @Override
    public ServerConnectorOperationResult<OperationTransferResult> p2pCardTransfer(FinanceOperation transfer, CardData fromCard, String cardToNumber) {
        return answer(TransactionType.Transfer, 0x40, transfer, fromCard);
    }

    /** Ready: the stand-in is always reachable, and it approves nothing, so nothing waits to be reversed. */
    @Override
    public ServerConnectorState getConnectorState(boolean ping) {
        return ServerConnectorState.Ready;
    }

    @Override
    public CardConnector getCardConnector() {
        return this;
    }

    /** The bank operations (by client, account or requisites): the host declines them as it does card requests. */
    @Override
    public BankConnector getBankConnector() {
        return this;
    }

    @Override
    public ServerConnectorOperationResult<OperationBalanceResult> balance(String clientId) {
        log.info("Balance of client " + clientId);
        return decline(TransactionType.Inquiry);
    }

    @Override
    public ServerConnectorOperationResult<OperationBalanceResult> balance(AccountInfo account) {
        log.info("Balance of account " + account);
        return decline(TransactionType.Inquiry);
    }

    @Override
    public ServerConnectorOperationResult<OperationAccountsResult> accounts(String requisites) {
        log.info("Accounts of " + requisites);
        return decline(TransactionType.Inquiry);
    }

    @Override
    public ServerConnectorOperationResult<OperationAccountsResult> accounts(AccountInfo account) {
        log.info("Accounts of account " + account);
        return decline(TransactionType.Inquiry);
    }

    @Override
    public ServerConnectorOperationResult<OperationDepositResult> deposit(FinanceOperation depositOperation, String cardNumber, AccountInfo fromAccount) {
        log.info("Deposit " + depositOperation + " to card " + (cardNumber == null ? null : cardNumber.replaceAll("\\d(?=\\d{4})", "*")));
        return decline(TransactionType.CashDeposit);
    }

    @Override
    public boolean isKeysUpdateRequire() {
        return false;
    }

    /** The stand-in host hands out no working keys. */
    @Override
    public boolean keysUpdate() {
        log.warn("Keys update: the stand-in host has no keys");
        return false;
    }

    /** Nothing was approved, so there is nothing to reverse. */
    @Override
    public boolean reverseLast() {
        return true;
    }

    @Override
    public void resetReverse() {
    }

    /** The card processor reads chip cards (with the stripe as fallback); the stand-in takes both. */
    @Override
    public boolean isEmvSupported() {
        return true;
    }

    /** The host's address and the terminal's identity are only logged: no request leaves this machine. */
    @Override
    public void setTerminalId(String terminalId) {
        log.info("Terminal id: " + terminalId);
    }

    @Override
    public void setMerchantId(String merchantId) {
        log.info("Merchant id: " + merchantId);
    }

    @Override
    public void setHost(String host) {
        log.info("Host: " + host);
    }

    @Override
    public void setPort(int port) {
        log.info("Port: " + port);
    }
}
