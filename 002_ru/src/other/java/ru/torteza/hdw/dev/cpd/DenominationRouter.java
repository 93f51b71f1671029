/*
 * Decides whether a denomination may be stored into the given recycler box.
 */
package ru.torteza.hdw.dev.cpd;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.storage.cash.Box;

public interface DenominationRouter
{
    public boolean canStoreToRecycler(Denomination den, Box actualRecyclerBox);
}
