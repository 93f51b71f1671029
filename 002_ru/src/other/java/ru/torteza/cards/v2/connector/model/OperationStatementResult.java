/*
 * Carries a list of statement records alongside the common operation result fields. It uses only
 * the seven-field base constructor, so its extra-data map starts empty.
 */
package ru.torteza.cards.v2.connector.model;

import java.util.Date;
import java.util.List;

public class OperationStatementResult extends OperationResult {
    /**
     * The caller's list reference is stored as given, so later changes to that list are visible
     * here.
     */
    private final List<StatementRecord> operations;

    public OperationStatementResult(List<StatementRecord> operations, Date datetimeLocal,
                                    String stan, String rrn, String authIdentResponse,
                                    String terminal, String merchant, Currency currency) {
        super(datetimeLocal, stan, rrn, authIdentResponse, terminal, merchant, currency);
        this.operations = operations;
    }

    public List<StatementRecord> getOperations() {
        return operations;
    }

    /**
     * Prints the operations list but leaves out additionalData and additionalAmounts.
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
