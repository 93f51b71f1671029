/*
 * Visits boxes through the BoxProcessor base and records, for each box that passes its checks, the
 * dimensions CurrencyLookup returns for that box's single denomination, keyed by box id. Callers
 * walk the boxes with this visitor first, then read the finished map.
 */
package ru.torteza.hdw.dev.cashdisp.driver.boxes;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hardware.currency.CurrencyLookup;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.Dimensions2;
import ru.torteza.storage.cash.Box;

/**
 * Формирует remap номинал/касеты
 * 
 *
 */
final class BoxDenominationCollector extends BoxProcessor
{

    /**
     * Keyed by box id; a second visit of the same id replaces the earlier entry.
     */
    private final Map<Short, Dimensions2> boxDenominations;

    public BoxDenominationCollector(PayoutDispenserDriver drv, Logger log)
    {
        super(drv, log);
        boxDenominations = new HashMap<>();
    }

    @Override
    protected final void collect(Box box, Denomination den, int count)
    {
        boxDenominations.put(box.getId(), CurrencyLookup.findDimensions(den));
    }

    /**
     * Returns the live map, so anything the caller changes shows up here.
     */
    public final Map<Short, Dimensions2> getBoxDenominations()
    {
        return boxDenominations;
    }

}
