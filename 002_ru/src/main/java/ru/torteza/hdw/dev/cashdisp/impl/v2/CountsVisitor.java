/*
 * Splits a requested payout across the valid boxes in visiting order. Each box gives at most its
 * count and at most the per-operation limit, and the share is recorded per box id.
 */
package ru.torteza.hdw.dev.cashdisp.impl.v2;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.storage.cash.Box;

class CountsVisitor extends ValidBoxVisitor {
    private final Map<Denomination, Integer> payout;
    private final int max;
    private final Map<Short, Dispense> counts;

    public CountsVisitor(Map<Denomination, Integer> payout, int max, BoxedCashDispenserDriver drv, Logger log) {
        super(drv, log);
        // The map is a copy, so the remaining needs can be reduced without touching the caller's
        // map.
        this.payout = new HashMap<>(payout);
        this.max = max;
        counts = new TreeMap<>();
    }

    @Override
    protected void onValidBox(Box box, Denomination den, int count) {
        int ability = Math.min(count, max);
        Integer needs = payout.get(den);
        if (needs != null && needs > 0) {
            // With 7 needed and a limit of 4, a box holding 5 gives 4 and 3 remain; a next box
            // holding 10 gives 3, and that denomination is done.
            if (ability >= needs) {
                counts.put(box.getId(), new Dispense(needs, den));
                payout.remove(den);
            } else {
                counts.put(box.getId(), new Dispense(ability, den));
                payout.put(den, needs - ability);
            }
        }
    }

    public Map<Short, Dispense> getCounts() {
        return counts;
    }

    /**
     * True only when every requested denomination was fully covered.
     */
    public boolean isAvailable() {
        return payout.isEmpty();
    }
}
