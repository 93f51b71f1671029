/*
 * Single-method source of a set of Denomination values.
 */
package ru.torteza.storage.cash;

import java.util.Set;

import ru.torteza.hardware.currency.Denomination;

public interface DenominationProvider
{
    Set<Denomination> getDenominations();
}
