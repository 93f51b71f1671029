/*
 * Decides whether a box may take notes of the given denomination.
 */
package ru.torteza.hdw.dev.cpd;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.storage.cash.Box;

public interface BoxFilter
{

    public boolean accepts(Denomination denomination, Box box);

}
