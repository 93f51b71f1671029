/*
 * Extends OperationDepositResult with the recipient's card number. The amount and the common
 * operation fields go unchanged to the superclass constructor, and the recipient is stored
 * afterwards.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.Date;

public class OperationTransferResult extends OperationDepositResult {

    /**
     * Set once in the constructor and kept as given; no format or null check is made on it.
     */
    private final String panRecipient;

    public OperationTransferResult(long amount, String panRecipient, Date datetimeLocal,
                                   String stan, String rrn,
                                   String authIdentResponse, String terminal, String merchant,
                                   Currency currency) {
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
