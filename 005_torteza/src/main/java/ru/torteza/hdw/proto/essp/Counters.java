/*
 * Immutable snapshot of five note counts: stacked, stored, dispensed, transferred and rejected,
 * each fixed at construction and exposed through getters and toString, with no validation, so
 * negative values pass through.
 */
package ru.torteza.hdw.proto.essp;

public class Counters {
    private final int stacked;
    private final int stored;
    private final int dispensed;
    private final int transferred;
    private final int rejected;

    /**
     * Argument order matters: all five are ints, so swapping two at a call site compiles yet
     * mislabels the counts.
     */
    public Counters(int stacked, int stored, int dispensed, int transferred, int rejected) {
        this.stacked = stacked;
        this.stored = stored;
        this.dispensed = dispensed;
        this.transferred = transferred;
        this.rejected = rejected;
    }

    public int getStacked() {
        return stacked;
    }

    public int getStored() {
        return stored;
    }

    public int getDispensed() {
        return dispensed;
    }

    public int getTransferred() {
        return transferred;
    }

    public int getRejected() {
        return rejected;
    }

    @Override
    public String toString() {
        return "Counters{" + "stacked=" + stacked + ", stored=" + stored + ", dispensed=" + dispensed + ", transferred=" + transferred + ", rejected=" + rejected + '}';
    }
}
