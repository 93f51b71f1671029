package ru.torteza.hdw.dev.cpd;

import ru.ralriro.currency.Denomination;
import ru.torteza.storage.cash.CashBox;

/**
 * Returns true when the denomination may go into the given box.
 */
public interface DenominationFilter
{
    boolean accepts(Denomination denom, CashBox box);
}
