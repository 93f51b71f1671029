/*
 * DenominationProvider whose getDenominations returns null, so callers receive no set at all.
 */
package ru.torteza.storage.cash;

import java.util.Set;

import ru.torteza.hardware.currency.Denomination;

final class EmptyDenominations implements DenominationProvider
{
    @Override
    public final Set<Denomination> getDenominations()
    {
        return null;
    }
}
