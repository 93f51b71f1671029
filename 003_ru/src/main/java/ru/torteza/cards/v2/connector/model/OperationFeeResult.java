/*
 * Operation result that carries a single fee Amount alongside the shared fields of
 * OperationResult.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.Date;

public class OperationFeeResult extends OperationResult {

    private final Amount feeAmount;

    /**
     * The fee is final and set only here. Nothing checks it, so it may be null. additionalData
     * starts empty because the seven-argument superclass constructor is used.
     */
    public OperationFeeResult(Amount feeAmount, Date datetimeLocal, String stan, String rrn, String authIdentResponse, String terminal, String merchant, Currency currency) {
        super(datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency);
        this.feeAmount = feeAmount;
    }

    public Amount getFeeAmount() {
        return feeAmount;
    }

    /**
     * Shows feeAmount through the Amount class's own toString.
     */
    @Override
    public String toString() {
        return "OperationFeeResult{" +
                "feeAmount=" + feeAmount +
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
