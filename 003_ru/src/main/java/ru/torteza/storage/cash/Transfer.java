/*
 * Holds a move of a DenominationSet from one box to another, validated on construction, and is
 * consumed by BoxStorage.applyTransfers.
 */
package ru.torteza.storage.cash;

import ru.torteza.hardware.currency.set.DenominationSet;

/**
 * Перемещение номиналов между боксами
 */
public final class Transfer
{
    private short boxFrom;
    private short boxTo;
    private DenominationSet denominations;

    /**
     * Rejects equal box ids and ids outside 0..10 with IllegalArgumentException, so (2, 2, ds) and
     * (0, 11, ds) both fail. The set itself is not checked and may be null.
     */
    public Transfer(short boxFrom, short boxTo, DenominationSet ds)
    {
        if (boxFrom == boxTo)
            throw new IllegalArgumentException("BoxFrom must be not equals BoxTo");
        Boxes.checkBoxId(boxFrom);
        Boxes.checkBoxId(boxTo);
        this.boxFrom = boxFrom;
        this.boxTo = boxTo;
        this.denominations = ds;
    }

    public final short getBoxFrom()
    {
        return boxFrom;
    }

    public final short getBoxTo()
    {
        return boxTo;
    }

    public final DenominationSet getDenominations()
    {
        return denominations;
    }

    @Override
    public final String toString()
    {
        return "Transfer{" +
                "boxFrom=" + boxFrom +
                ", boxTo=" + boxTo +
                ", ds=" + denominations +
                '}';
    }
}
