/*
 * Immutable pair of a note count and a denomination, with a toString that prints both; it holds no
 * logic of its own.
 */
package ru.torteza.hdw.dev.cashdisp.driver.boxes;

import ru.torteza.hardware.currency.Denomination;

final class Dispense
{

    /**
     * Number of notes; the constructor does not check its sign.
     */
    private final int count;
    private final Denomination denomination;

    public Dispense(int count, Denomination denomination)
    {
        this.count = count;
        this.denomination = denomination;
    }

    public final int getCount()
    {
        return count;
    }

    public final Denomination getDenomination()
    {
        return denomination;
    }

    @Override
    public final String toString()
    {
        return "Dispense{count=" + count + ", denomination=" + denomination + '}';
    }

}
