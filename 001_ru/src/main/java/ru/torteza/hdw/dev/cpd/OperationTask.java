/*
 * Holds one CashInOperation as an entry for a driver's event queue; AbstractCashInDriver.enable
 * adds one on each successful enable, and the getters return the dispenser and empty-listener
 * fields.
 */
package ru.torteza.hdw.dev.cpd;

import ru.torteza.hdw.dev.cashacc.CashInOperation;
import ru.torteza.hdw.dev.cashdisp.EmptyListener;

public class OperationTask
{
    private CashInOperation operation;
    private CashDispenser dispenser;
    private EmptyListener listener;

    public OperationTask(CashInOperation oper)
    {
        operation = oper;
    }

    public CashDispenser getDispenser()
    {
        return dispenser;
    }

    public EmptyListener getListener()
    {
        return listener;
    }
}
