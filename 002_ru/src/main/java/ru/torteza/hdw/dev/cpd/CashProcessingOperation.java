package ru.torteza.hdw.dev.cpd;

import ru.torteza.hdw.dev.cashacc.CashInOperation;
import ru.torteza.hdw.dev.cashdisp.EmptyListener;
import ru.torteza.hdw.dev.cashdisp.PayoutBySetOperation;

/**
 * the container for Cash Acceptor and Disparser device operations
 */
public class CashProcessingOperation
{

    /**
     * Each constructor sets exactly one of these three fields and leaves the other two null.
     * Callers tell the kind of operation by which getter returns non-null. A null argument leaves
     * all three null.
     */
    private CashInOperation cashInOperation = null;
    private PayoutBySetOperation payoutBySetOperation = null;
    private EmptyListener emptyListener = null;

    /**
     * the constructor for CashInOperation
     * @param cashInOperation the CashInOperation
     */
    public CashProcessingOperation(CashInOperation cashInOperation)
    {
        this.cashInOperation = cashInOperation;
    }

    /**
     * the constructor for PayoutBySetOperation
     * @param payoutBySetOperation the PayoutBySetOperation
     */
    public CashProcessingOperation(PayoutBySetOperation payoutBySetOperation)
    {
        this.payoutBySetOperation = payoutBySetOperation;
    }

    /**
     * the constructor for EmptyListener
     * @param emptyListener the EmptyListener
     */
    public CashProcessingOperation(EmptyListener emptyListener)
    {
        this.emptyListener = emptyListener;
    }

    /**
     * return the CashInOperation
     * @return the CashInOperation or null
     */
    public CashInOperation getCashInOperation()
    {
        return cashInOperation;
    }

    /**
     * return the PayoutBySetOperation
     * @return the PayoutBySetOperation or null
     */
    public PayoutBySetOperation getPayoutBySetOperation()
    {
        return payoutBySetOperation;
    }

    /**
     * return the EmptyListener
     * @return the EmptyListener or null
     */
    public EmptyListener getEmptyListener()
    {
        return emptyListener;
    }
}
