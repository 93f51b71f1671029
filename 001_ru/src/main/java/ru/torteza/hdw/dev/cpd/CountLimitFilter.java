/*
 * Lets a denomination into a box only while the box holds fewer than limit notes of it; with limit
 * 3, counts 0 to 2 pass and 3 fails.
 */
package ru.torteza.hdw.dev.cpd;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.storage.cash.Box;

public class CountLimitFilter implements DenominationFilter
{
    private final int limit;

    public CountLimitFilter(int limit)
    {
        this.limit = limit;
    }

    @Override
    public boolean accepts(Denomination denom, Box box)
    {
        return box.getCountsEx().getCount(denom) < limit;
    }
}
