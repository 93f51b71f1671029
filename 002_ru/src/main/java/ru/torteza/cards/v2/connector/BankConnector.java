/*
 * Declares the bank-side operations a connector offers; each returns its typed result wrapped in
 * ServerConnectorOperationResult. The balance and account lookups are overloaded to take either a
 * plain string or an AccountInfo.
 */
package ru.torteza.cards.v2.connector;

import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationAccountsResult;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.connector.model.ServerConnectorOperationResult;

public interface BankConnector {

    public ServerConnectorOperationResult<OperationBalanceResult> balance(String clientId);
    public ServerConnectorOperationResult<OperationBalanceResult> balance(AccountInfo account);
    public ServerConnectorOperationResult<OperationAccountsResult> accounts(String requisites);
    public ServerConnectorOperationResult<OperationAccountsResult> accounts(AccountInfo account);
    /**
     * Deposit takes the operation, a card number as text and the AccountInfo passed as
     * fromAccount.
     */
    public ServerConnectorOperationResult<OperationDepositResult> deposit(FinanceOperation depositOperation, String cardNumber, AccountInfo fromAccount);


}
