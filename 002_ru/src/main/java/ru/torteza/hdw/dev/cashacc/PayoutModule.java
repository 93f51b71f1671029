package ru.torteza.hdw.dev.cashacc;

import java.util.Map;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.dev.cashdisp.PayoutBySetOperation;
import ru.torteza.hdw.dev.cashdisp.PayoutException;
import ru.torteza.hdw.dev.cpd.ClearListener;

/**
 * Payout side of a recycling acceptor: pays out from the notes it stored, reports and empties its
 * store, and takes the manager that limits what it stores.
 */
public interface PayoutModule {

    void payout(PayoutBySetOperation operation) throws PayoutException;

    Map<Denomination, Integer> getCounts() throws PayoutException;

    void clear(ClearListener clearListener) throws PayoutException;

    void setManager(PayoutModuleManager manager);
}
