package ru.torteza.hdw.dev.cpd;

import ru.torteza.hdw.dev.cashacc.CashInOperation;
import ru.torteza.hdw.dev.cashdisp.Dispenser;
import ru.torteza.hdw.dev.cashdisp.EmptyListener;

/**
 * enable queues one of these for each operation. The constructor sets only the operation.
 */
public class OperationTask
{
    private CashInOperation operation;
    private Dispenser dispenser;
    private EmptyListener listener;

    public OperationTask(CashInOperation oper)
    {
        operation = oper;
    }

    public Dispenser getDispenser()
    {
        return dispenser;
    }

    public EmptyListener getListener()
    {
        return listener;
    }
}
