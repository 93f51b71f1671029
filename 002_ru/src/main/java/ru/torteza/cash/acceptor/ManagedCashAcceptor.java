/*
 * Base for acceptors that write into a SessionCashStorage given through setCashStorage; by default
 * it adds no extra timeout and has no DriverControl.
 */
package ru.torteza.cash.acceptor;

import ru.torteza.cash.manager.SessionCashStorage;

public abstract class ManagedCashAcceptor implements CashAcceptor {
    
    protected SessionCashStorage cashStorage;

    public final void setCashStorage(SessionCashStorage cashStorage) {
        this.cashStorage = cashStorage;
    }

    @Override
    public int getExtraTimeout() {
        return 0;
    }
    
    @Override
    public DriverControl getDriverControl() {
        return null;
    }
    
}
