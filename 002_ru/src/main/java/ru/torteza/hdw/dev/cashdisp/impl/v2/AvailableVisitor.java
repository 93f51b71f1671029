/*
 * Adds up, for each denomination of one currency, how many notes each onValidBox call reports,
 * capping each box's share at max. Denominations of any other currency are ignored, and the
 * running totals stay in a map that getAvailable returns directly.
 */
package ru.torteza.hdw.dev.cashdisp.impl.v2;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.storage.cash.Box;

class AvailableVisitor extends ValidBoxVisitor {

    private final Map<Denomination, Integer> available = new HashMap<Denomination, Integer>();

    private final String currency;
    private final int max;

    public AvailableVisitor(BoxedCashDispenserDriver drv, String currency, int max, Logger log) {
        super(drv, log);
        this.currency = currency;
        this.max = max;
    }

    @Override
    public void onValidBox(Box box, Denomination den, int count) {
        // currency must be non-null, because equals is called on it for every box.
        if (currency.equals(den.getCurrency())) {
            // The cap applies per box, not to the total. Take two boxes of one denomination
            // holding 30 and 80 with max 50: they give min(30, 50) + min(80, 50) = 30 + 50 = 80.
            int acceptable = Math.min(count, max);
            Integer cnt = available.get(den);
            available.put(den, acceptable + (cnt == null ? 0 : cnt));
        }

    }

    public Map<Denomination, Integer> getAvailable() {
        return available;
    }
}
