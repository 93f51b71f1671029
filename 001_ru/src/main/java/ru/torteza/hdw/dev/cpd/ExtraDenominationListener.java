/*
 * Receives denominations that a driver cannot stack for its device class.
 */
package ru.torteza.hdw.dev.cpd;

import ru.ralriro.currency.Denomination;

public interface ExtraDenominationListener
{
    void onExtraDenomination(Denomination denom);
}
