/*
 * Gives device subclasses a cash storage permitter, set through a final setter, and defaults of
 * state 0 and a null event listener.
 */
package ru.torteza.cash.device;

import ru.torteza.cash.control.CashPermitter;

public abstract class CashDeviceBase implements CashDevice {

    protected CashPermitter cashStorage;

    public final void setCashStorage(CashPermitter newCashStorage) {
        cashStorage = newCashStorage;
    }
    
    @Override
    public int getState(){
        return 0;
    };
    
    @Override
    public CashDeviceListener getEventListener(){
        return null;
    }
}
