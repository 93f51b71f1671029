/*
 * Static helpers for cash boxes: visiting each box of a CashStore and range-checking box ids.
 */
package ru.torteza.storage.cash;

/**
 * Вспомогательные методы для боксов
 */
public final class Boxes
{
    public static void visitBoxes(CashStore store, BoxVisitor visitor)
    {
        for (Box box : store.getBoxes())
            visitor.visit(box);
    }

    /**
     * Accepts 0 through 10 inclusive; -1 or 11 throws.
     */
    static void checkBoxId(short boxId)
    {
        if (boxId < 0 || boxId > 10)
            throw new IllegalArgumentException("BoxId must be in range 0..10");
    }
 }
