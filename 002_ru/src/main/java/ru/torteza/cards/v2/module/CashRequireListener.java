/*
 * Callbacks the UI uses to answer a cash request: operation, cancel or back.
 */
package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.connector.model.FinanceOperation;

public interface CashRequireListener
{
    public void onResult(FinanceOperation op);
    public void onCancel();
    public void onBack();
}
