/*
 * Adapts a dispenser Store to the CashStore interface. Name, boxes, iteration and payout totals
 * are passed straight through to the store. Each CashStoreListener is wrapped in a StoreListener
 * that forwards transfer, collect and refill events. The listener map keeps the wrapper for each
 * caller, so removal unregisters the same object that was added. Both listener methods synchronize
 * on the view.
 */
package ru.torteza.hdw.dev.cashdisp.impl.v2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.CashStore;
import ru.torteza.storage.cash.CashStoreListener;
import ru.torteza.storage.cash.Collection;
import ru.torteza.storage.cash.Store;
import ru.torteza.storage.cash.StoreListener;
import ru.torteza.storage.cash.Transfer;

/**
 * A dispenser's Store seen as the CashStore that payout code reads: the same boxes, totals over the
 * operable boxes, and listeners told of transfers, collections and refills.
 */
final class StoreCashView implements CashStore {

    private final Store store;
    /**
     * Maps each caller's listener to its wrapper; without this map, removeListener could not find
     * the StoreListener that was registered with the store.
     */
    private final Map<CashStoreListener, StoreListener> listeners = new HashMap<CashStoreListener, StoreListener>();

    StoreCashView(Store store) {
        this.store = store;
    }

    @Override
    public String getName() {
        return store.getTitle();
    }

    @Override
    public Box[] getBoxes() {
        return store.getBoxes();
    }

    @Override
    public DenominationSet getTotal() {
        return store.getPayoutSet();
    }

    @Override
    public DenominationSet getCountsFor(String currency) {
        return store.getPayoutSet(currency);
    }

    @Override
    public synchronized void addListener(final CashStoreListener l) {
        if (l == null) {
            throw new NullPointerException("StoreListener is null");
        }
        // A listener added twice is registered only once, so it is not told of one event twice.
        if (listeners.containsKey(l)) {
            return;
        }
        StoreListener sl = new StoreListener() {
            @Override
            public void onTransfers(List<Transfer> transfers) {
                l.onTransfer();
            }

            @Override
            public void onCollect(Collection collection) {
                l.onCollect();
            }

            @Override
            public void onRefill(Box box, Map<Denomination, Integer> counts) {
                l.onRefill();
            }

            // Per-box count changes are dropped, so listeners hear only of transfers, collections
            // and refills.
            @Override
            public void onChange(short boxId, Map<Denomination, Integer> counts) {
            }
        };
        listeners.put(l, sl);
        store.addListener(sl);
    }

    @Override
    public synchronized void removeListener(CashStoreListener l) {
        StoreListener sl = listeners.remove(l);
        if (sl != null) {
            store.removeListener(sl);
        }
    }

    @Override
    public Iterator<Box> iterator() {
        return store.iterator();
    }
}
