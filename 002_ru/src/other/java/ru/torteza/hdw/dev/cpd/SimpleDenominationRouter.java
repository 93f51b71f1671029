/*
 * Allows recycling while the box holds fewer of a denomination than one capacity shared by all
 * denominations.
 */
package ru.torteza.hdw.dev.cpd;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.storage.cash.Box;

public class SimpleDenominationRouter implements DenominationRouter {
    private final int capacity;

    public SimpleDenominationRouter(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean canStoreToRecycler(Denomination den, Box actualRecyclerBox) {
       // For example, with capacity 50, a count of 49 allows storing and 50 refuses it.
       return actualRecyclerBox.getKeeper().getCount(den) < capacity;

    }
}
