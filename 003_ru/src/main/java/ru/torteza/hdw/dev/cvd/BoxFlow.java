package ru.torteza.hdw.dev.cvd;

/**
 * Cards that moved through one box of a dispenser in one card flow: a negative count leaves the box,
 * a positive one enters it.
 */
public final class BoxFlow {

    private final int boxNumber;
    private final int count;

    public BoxFlow(int boxNumber, int count) {
        this.boxNumber = boxNumber;
        this.count = count;
    }

    public int getBoxNumber() {
        return boxNumber;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "BoxFlow{boxNumber=" + boxNumber + ", count=" + count + '}';
    }
}
