package ru.torteza.hdw.dev.cpd;

import ru.torteza.hdw.dev.cashacc.CashInOperation;
import ru.torteza.hdw.dev.cashacc.EventListener;

/**
 * The cash acceptor module
 */
public interface CashInModule
{
    /**
     * the module type
     */
    public enum Module {

        /**
         * a coin acceptor
         */
        CoinAcceptor,
        /**
         * a bulk acceptor
         */
        BulkAcc
    }

    /**
     * get the cashinfo
     * @return cash info
     */
    public CashInfo getCashInfo();

    /**
     * start the acceptation
     * @param operation the CashInOperation
     */
    public void enable(CashInOperation operation);

    /**
     * return is module is enabled
     * @return true when module is enabled
     */
    public boolean isEnabled();

    /**
     * stop the acceptation
     */
    public void disable();

    /**
     * wait until module state is safe
     * @throws java.lang.InterruptedException in a case when the operation interrupted
     */
    public void waitSafeState() throws InterruptedException;

    /**
     * return the operable state
     * @return true when operable
     */
    public boolean isOperable();

    /**
     * return when the module is equiped
     * @param m the Module
     * @return true when equiped
     */
    public boolean isEquipped(Module m);

    /**
     * return when the module is can equiped
     * @param m the Module
     * @return true when can equiped
     */
    public boolean isCanEquipped(Module m);

    /**
     * add the EventListener
     * @param listener the event listener
     */
    public void addEventListener(EventListener listener);

    /**
     * remove the EventListener
     * @param listener the event listener
     */
    public void removeEventListener(EventListener listener);
}
