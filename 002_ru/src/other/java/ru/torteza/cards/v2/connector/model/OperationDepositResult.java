/*
 * Operation result for a deposit: a fixed amount plus an optional fee, acquireFee, held as an
 * Amount and set after construction, on top of the common fields passed up to OperationResult.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.Date;
import java.util.List;

public class OperationDepositResult extends OperationResult {
    protected final long amount;
    protected List<Amount> additionalAmounts;
    /**
     * Null until setAcquireFee is called; unlike amount it is not final and can be replaced at any
     * time.
     */
    protected Amount acquireFee;

    public OperationDepositResult(long amount, Date datetimeLocal, String stan, String rrn,
                                  String authIdentResponse, String terminal, String merchant,
                                  Currency currency) {
        super(datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency);
        this.amount = amount;
    }

    public long getAmount() {
        return amount;
    }

    public Amount getAcquireFee() {
        return acquireFee;
    }

    public void setAcquireFee(Amount acquireFee) {
        this.acquireFee = acquireFee;
    }

    @Override
    public String toString() {
        // amount prints as the raw long, while acquireFee prints through Amount.toString in
        // two-decimal form, so 150 in each shows as "150" and "1.50".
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
                ", currency=" + currency +
                '}';
    }
}
