/*
 * Describes moving a positive number of items from one box to a different box. The constructor
 * enforces both rules, and the fields are assigned only there.
 */
package ru.torteza.storage.transfer;

/**
 * Таск на перенос
 */
public final class Transfer {

    private short boxFrom;

    private short boxTo;

    private int count;

    private Transfer(short boxFrom, short boxTo, int count) {
        // For example, Transfer(1,1,5) throws because the two boxes are the same, and
        // Transfer(1,2,0) throws because the count is not positive.
        if (boxFrom == boxTo) {
            throw new IllegalArgumentException("BoxFrom must be not equals BoxTo");
        }
        if (count <= 0) {
            throw new IllegalArgumentException("Count must be positive");
        }
        this.boxFrom = boxFrom;
        this.boxTo = boxTo;
        this.count = count;
    }

    private short getBoxFrom() {
        return boxFrom;
    }

    private short getBoxTo() {
        return boxTo;
    }

    private int getCount() {
        return count;
    }

    @Override
    public final String toString() {
        return "Transfer{" +
                "boxFrom=" + boxFrom +
                ", boxTo=" + boxTo +
                ", count=" + count +
                '}';
    }
}
