/*
 * Contract for a named cash store: its boxes, total and filtered counts, listener registration,
 * and iteration over boxes.
 */
package ru.torteza.storage.cash;

import ru.torteza.hardware.currency.set.DenominationSet;

public interface CashStore extends Iterable<Box>
{
    String getName();

    Box[] getBoxes();

    DenominationSet getTotal();

    DenominationSet getCountsFor(String extractCriteria);

    void addListener(CashStoreListener l);

    void removeListener(CashStoreListener l);
}
