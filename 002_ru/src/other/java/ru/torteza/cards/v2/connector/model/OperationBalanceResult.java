/*
 * Operation result that adds a balance, a raw long, to the common fields passed up to
 * OperationResult.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.Date;

public class OperationBalanceResult extends OperationResult {

    private final long balance;

    public OperationBalanceResult(long balance,
                                  Date datetimeLocal, String stan, String rrn, String authIdentResponse, String terminal, String merchant, Currency currency) {
        super(datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency);
        this.balance = balance;
    }


    public long getBalance() {
        return balance;
    }

    @Override
    public String toString() {
        // The balance is printed as the raw long, so 150 prints as "150". Additional amounts come
        // from the inherited getAdditionalAmounts rather than from a field of this class.
        return "OperationBalanceResult{" +
                "balance=" + balance +
                ", additionalAmounts=" + getAdditionalAmounts() +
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
