/*
 * Decides whether a denomination may be placed into a given box.
 */
package ru.torteza.hdw.dev.cpd;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.storage.cash.Box;

public interface DenominationFilter
{
    boolean accepts(Denomination denom, Box box);
}
