/*
 * Result for a transfer that reuses amount, acquireFee and the shared fields of
 * OperationDepositResult and adds a panRecipient string.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.Date;

public class OperationTransferResult extends OperationDepositResult {

    /**
     * Final and set only by the constructor, with no setter.
     */
    private final String panRecipient;

    /**
     * The panRecipient argument comes second, between amount and datetimeLocal. It is the only
     * field this class sets itself; acquireFee is still attached afterwards through the inherited
     * setter.
     */
    public OperationTransferResult(long amount, String panRecipient, Date datetimeLocal, String stan, String rrn, String authIdentResponse, String terminal, String merchant, Currency currency) {
        super(amount, datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency);
        this.panRecipient = panRecipient;
    }

    public String getPanRecipient() {
        return panRecipient;
    }

    @Override
    public String toString() {
        return "OperationDepositResult{" +
                "amount=" + amount +
                ", additionalAmounts=" + additionalAmounts +
                ", acquireFee=" + acquireFee +
                ", datetimeLocal=" + datetimeLocal +
                ", stan=" + stan +
                ", rrn=" + rrn +
                ", authIdentResponse=" + authIdentResponse +
                ", terminal=" + terminal +
                ", merchant=" + merchant +
                ", acquireFee=" + acquireFee +
                ", currency=" + currency +
                '}';
    }
}
