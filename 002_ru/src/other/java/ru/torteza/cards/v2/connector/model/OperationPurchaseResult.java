/*
 * Adds a transaction amount to the shared operation result fields. Its three constructors mirror
 * the base class ones: one copies a map of extra data, one stores a single source account under
 * the tptp_account_from key, and one leaves the extra data empty. Each then sets amount after the
 * base fields are filled.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.Date;
import java.util.Map;

public class OperationPurchaseResult extends OperationResult {
    /**
     * Kept as a plain long; no sign or range check is made on it.
     */
    protected long amount;

    public OperationPurchaseResult(long amount, Date datetimeLocal, String stan, String rrn,
                                   String authIdentResponse, String terminal, String merchant,
                                   Currency currency, Map<String, String> additionalData) {
        // The base constructor copies the map's entries into its own map, so a null map makes
        // putAll throw NullPointerException.
        super(datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency, additionalData);
        this.amount = amount;
    }

    public OperationPurchaseResult(long amount, Date datetimeLocal, String stan, String rrn,
                                   String authIdentResponse, String terminal, String merchant,
                                   Currency currency, String tptpAccountFrom) {
        // A null account is still stored under the tptp_account_from key, and getTptpAccountFrom
        // then returns null.
        super(datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency, tptpAccountFrom);
        this.amount = amount;
    }

    public OperationPurchaseResult(long amount, Date datetimeLocal, String stan, String rrn,
                                   String authIdentResponse, String terminal, String merchant,
                                   Currency currency) {
        super(datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency);
        this.amount = amount;
    }

    public long getAmount() {
        return amount;
    }

    /**
     * Leaves out additionalAmounts, which the base class keeps private and also omits from its own
     * toString.
     */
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
