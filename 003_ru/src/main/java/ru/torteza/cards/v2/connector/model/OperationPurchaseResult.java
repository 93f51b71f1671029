/*
 * Operation result for a purchase that adds an amount to the shared fields. It offers one
 * constructor for each OperationResult constructor, so extra data can arrive as a whole map, as a
 * single tptp_account_from value, or not at all.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.Date;
import java.util.Map;

public class OperationPurchaseResult extends OperationResult {

    /**
     * Protected and not final, unlike amount in OperationDepositResult, so subclasses can reassign
     * it.
     */
    protected long amount;

    /**
     * The entries of additionalData are copied into the result's own map; passing null makes the
     * superclass putAll throw NullPointerException.
     */
    public OperationPurchaseResult(long amount, Date datetimeLocal, String stan, String rrn, String authIdentResponse,
                                   String terminal, String merchant, Currency currency, Map<String, String> additionalData) {
        super(datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency, additionalData);
        this.amount = amount;
    }

    /**
     * Stores tptpAccountFrom in the map under the key tptp_account_from, where getTptpAccountFrom
     * reads it back.
     */
    public OperationPurchaseResult(long amount, Date datetimeLocal, String stan, String rrn, String authIdentResponse,
                                   String terminal, String merchant, Currency currency, String tptpAccountFrom) {
        super(datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency, tptpAccountFrom);
        this.amount = amount;
    }

    public OperationPurchaseResult(long amount, Date datetimeLocal, String stan, String rrn, String authIdentResponse, String terminal, String merchant, Currency currency) {
        super(datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency);
        this.amount = amount;
    }

    public long getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "OperationPurchaseResult{" +
                "amount=" + amount +
                ", datetimeLocal=" + datetimeLocal +
                ", stan=" + stan +
                ", rrn=" + rrn +
                ", authIdentResponse=" + authIdentResponse +
                ", terminal=" + terminal +
                ", merchant=" + merchant +
                ", currency=" + currency +
                ", additionalData=" + additionalData +
                '}';
    }
}
