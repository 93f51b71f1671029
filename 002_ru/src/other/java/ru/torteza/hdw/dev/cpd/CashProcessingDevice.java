/*
 * Device that exposes its cash-in module, cash-out module and cash store through getters.
 */
package ru.torteza.hdw.dev.cpd;

import ru.torteza.hdw.base.Device;
import ru.torteza.storage.cash.Store;

public interface CashProcessingDevice extends Device
{
    public CashInModule getCashInModule();
    public CashOutModule getCashOutModule();
    public Store getStore();
}
