/*
 * Supplies the set of denominations a box can hold. It starts with an empty, mutable HashSet. The
 * setter replaces that set with an unmodifiable view of the caller's set.
 */
package ru.torteza.storage.cash;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.torteza.hardware.currency.Denomination;

/**
 * Реализация поставщика номиналов
 */
public final class SetBackedDenominationProvider
        implements DenominationProvider {

    /** Множество возможных номиналов */
    private Set<Denomination> denominations = new HashSet<>();

    @Override
    public final Set<Denomination> getDenominations() {
        // This returns the field itself. Until the setter runs, that is the mutable initial set.
        return denominations;
    }

    /**
     * Установить возможные номиналы
     *
     * @param denominations Возможные номиналы
     */
    private void setDenominations(Set<Denomination> denominations) {
        if (denominations == null) {
            throw new NullPointerException("Denomination can't be null");
        }
        // The view is not a copy: later changes to the caller's set show through, but the set
        // cannot be changed through this view.
        this.denominations = Collections.unmodifiableSet(denominations);
    }

}
