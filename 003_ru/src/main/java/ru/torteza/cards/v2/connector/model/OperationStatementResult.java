/*
 * Operation result that adds a list of StatementRecord entries to the shared fields of
 * OperationResult.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.Date;
import java.util.List;

public class OperationStatementResult extends OperationResult {

    private final List<StatementRecord> operations;

    /**
     * The list is kept by reference, not copied. Because the seven-argument superclass constructor
     * is used, additionalData starts empty and additionalAmounts stays null.
     */
    public OperationStatementResult(List<StatementRecord> operations, Date datetimeLocal, String stan, String rrn, String authIdentResponse, String terminal, String merchant, Currency currency) {
        super(datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency);
        this.operations = operations;
    }

    public List<StatementRecord> getOperations() {
        return operations;
    }

    /**
     * Each StatementRecord is printed through its own toString, so a long statement gives a long
     * string.
     */
    @Override
    public String toString() {
        return "OperationStatementResult{" +
                "operations=" + operations +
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
