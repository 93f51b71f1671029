/*
 * Operation result that adds a list of accounts to the common fields passed up to OperationResult.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.Date;
import java.util.List;

public class OperationAccountsResult extends OperationResult {

    private final List<AccountInfo> accountList;

    public OperationAccountsResult(List<AccountInfo> accountList,
                                   Date datetimeLocal, String stan, String rrn, String authIdentResponse, String terminal, String merchant, Currency currency) {
        super(datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency);
        // The list is kept by reference, so the caller's later changes show through
        // getAccountList.
        this.accountList = accountList;
    }


    public List<AccountInfo> getAccountList() {
        return accountList;
    }

    @Override
    public String toString() {
        // Reads the inherited fields directly and prints each AccountInfo through its own
        // toString.
        return "OperationAccountsResult{" +
                "accountList=" + accountList +
                ", datetimeLocal=" + datetimeLocal +
                ", stan=" + stan +
                ", rrn=" + rrn +
                ", authIdentResponse=" + authIdentResponse +
                ", terminal=" + terminal +
                ", merchant=" + merchant +
                ", currency=" + currency +
                '}';
    }
}
