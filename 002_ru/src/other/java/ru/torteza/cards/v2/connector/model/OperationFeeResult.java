/*
 * Operation result that carries a fee as an Amount alongside the common fields passed up to
 * OperationResult.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.Date;

public class OperationFeeResult extends OperationResult {

    private final Amount feeAmount;

    public OperationFeeResult(Amount feeAmount,
                              Date datetimeLocal, String stan, String rrn, String authIdentResponse, String terminal, String merchant, Currency currency) {
        super(datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency);
        this.feeAmount = feeAmount;
    }


    public Amount getFeeAmount() {
        return feeAmount;
    }

    @Override
    public String toString() {
        // The fee prints via Amount.toString, so a value of 150 shows as "1.50" without its
        // currency or types, and a null fee prints as "null".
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
