/*
 * Allows recycling per denomination, up to a fixed level taken from a map supplied at
 * construction.
 */
package ru.torteza.hdw.dev.cpd;

import java.util.Map;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.storage.cash.Box;

public class StaticDenominationRouter implements DenominationRouter {
    /**
     * The map is held by reference, so edits by the caller change later decisions.
     */
    private Map<Denomination, Integer> levels;

    public StaticDenominationRouter(Map<Denomination, Integer> levels) {
        if (levels == null) throw new IllegalArgumentException("Levels is null");
        this.levels = levels;
    }

    @Override
    public boolean canStoreToRecycler(Denomination den, Box actualRecyclerBox) {
        if (den == null) throw new IllegalArgumentException("Denomination is null");
        if (actualRecyclerBox == null) throw new IllegalArgumentException("Box is null");
        Integer lvl = levels.get(den);
        // A missing or non-positive level means never recycle; for example, level 20 with 19 held
        // allows storing and 20 refuses it.
        if (lvl == null || lvl <= 0) return false;
        return actualRecyclerBox.getKeeper().getCount(den) < lvl.intValue();
    }
}
