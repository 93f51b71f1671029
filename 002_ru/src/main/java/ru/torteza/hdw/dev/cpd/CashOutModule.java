package ru.torteza.hdw.dev.cpd;

import ru.torteza.hdw.dev.cashdisp.PayoutBySetOperation;
import ru.torteza.hdw.dev.cashdisp.PayoutException;
import ru.torteza.storage.cash.Store;

/**
 * the cash disparser module
 */
public interface CashOutModule
{

    /**
     * Values for getPriority(), where a lower number means a higher priority. Fields of an
     * interface are always public, static and final, so these constants cannot be reassigned even
     * without the final modifier.
     */
    public static int PRIORITY_HIGH = 0;
    public static int PRIORITY_MEDIUM = 1;
    public static int PRIORITY_LOW = 2;

    /**
     * return the operable state
     * @return true when the module is operable
     */
    public boolean isOperable();

    /**
     * return the maximum denominations the device can disperse per operation
     * @return maximum number of denominations per operation
     */
    public int getMaxDispensePerOperation();

    /**
     * return can device notify current disparsed denomination or not
     * @return true to notify current disparsed denomination
     */
    public boolean canNotifyProgress();

    /**
     * return the module priority.
     * 0 is the highest priority
     * 1 is the medium priority
     * 2 is the lowest priority
     * @return 0 - highest, 1 - medium, 2 - lowest
     */
    public int getPriority();

    /**
     * get store for current disparser
     * @return current store for this module
     */
    public Store getStore();

    /**
     * start disparse according a given operation
     * @param operation the current opeation
     * @throws ru.torteza.hdw.dev.cashdisp.PayoutException an overprinted <code>BaseException</code>. In a case when the operation failed
     */
    public void payout(PayoutBySetOperation operation) throws PayoutException;
}
