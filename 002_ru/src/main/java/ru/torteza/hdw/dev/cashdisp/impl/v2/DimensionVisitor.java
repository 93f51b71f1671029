/*
 * Collects, for each box that ValidBoxVisitor accepts, the note dimensions of its single
 * denomination, keyed by box id.
 */
package ru.torteza.hdw.dev.cashdisp.impl.v2;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.CurrencyLookup;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.Dimensions2;
import ru.torteza.storage.cash.Box;

class DimensionVisitor extends ValidBoxVisitor {
    private final Map<Short, Dimensions2> result;

    public DimensionVisitor(BoxedCashDispenserDriver drv, Logger log) {
        super(drv, log);
        result = new HashMap<>();
    }

    @Override
    protected void onValidBox(Box box, Denomination den, int count) {
        // A null from CurrencyLookup leaves an entry that beforeDispense treats like a missing
        // one.
        result.put(box.getId(), CurrencyLookup.findDimensions(den));
    }

    public Map<Short, Dimensions2> getResult() {
        return result;
    }
}
