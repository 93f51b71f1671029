/*
 * Declares the card operations a connector offers, each taking the card's CardData and returning a
 * typed result inside ServerConnectorOperationResult. Lookups need only the card data; money
 * operations also take a FinanceOperation, and transfers to another card name it by number as a
 * string.
 */
package ru.torteza.cards.v2.connector;

import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationAccountsResult;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.connector.model.OperationFeeResult;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.connector.model.OperationResult;
import ru.torteza.cards.v2.connector.model.OperationStatementResult;
import ru.torteza.cards.v2.connector.model.OperationTransferResult;
import ru.torteza.cards.v2.connector.model.ServerConnectorOperationResult;

public interface CardConnector {

    /**
     * verify is the only method whose result is the plain OperationResult.
     */
    public ServerConnectorOperationResult<OperationResult> verify(CardData cardData);
    public ServerConnectorOperationResult<OperationBalanceResult> balance(CardData cardData);
    public ServerConnectorOperationResult<OperationStatementResult> statement(CardData cardData);
    public ServerConnectorOperationResult<OperationAccountsResult> accounts(CardData cardData);
    public ServerConnectorOperationResult<OperationPurchaseResult> purchase(FinanceOperation operation, CardData cardData);
    /**
     * payment has the same parameters and result type as purchase.
     */
    public ServerConnectorOperationResult<OperationPurchaseResult> payment(FinanceOperation operation, CardData cardData);
    public ServerConnectorOperationResult<OperationDepositResult> deposit(FinanceOperation dopIsoMsg, AccountInfo accountInfo, CardData cardData );
    /**
     * The cash transfer reports its outcome as an OperationDepositResult and names no destination
     * card.
     */
    public ServerConnectorOperationResult<OperationDepositResult> p2pcashTransfer(FinanceOperation transfer, CardData fromCard );
    /**
     * Fee calculation takes the same arguments as p2pCardTransfer and returns an
     * OperationFeeResult instead.
     */
    public ServerConnectorOperationResult<OperationFeeResult> p2pTransferCalcFee(FinanceOperation transfer, CardData fromCard, String cardToNumber);
    public ServerConnectorOperationResult<OperationTransferResult> p2pCardTransfer(FinanceOperation transfer, CardData fromCard, String cardToNumber);


}
