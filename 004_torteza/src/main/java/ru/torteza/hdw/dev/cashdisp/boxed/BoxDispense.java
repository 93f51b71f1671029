package ru.torteza.hdw.dev.cashdisp.boxed;

/**
 * What one box did in one dispense: notes that left the box, notes given to the customer, notes
 * rejected and notes jammed.
 */
public class BoxDispense {

    private final int leaveCount;
    private final int giveCount;
    private final int rejectCount;
    private final int jammCount;

    public BoxDispense(int leaveCount, int giveCount, int rejectCount, int jammCount) {
        this.leaveCount = leaveCount;
        this.giveCount = giveCount;
        this.rejectCount = rejectCount;
        this.jammCount = jammCount;
    }

    public int getLeaveCount() {
        return leaveCount;
    }

    public int getGiveCount() {
        return giveCount;
    }

    public int getRejectCount() {
        return rejectCount;
    }

    public int getJammCount() {
        return jammCount;
    }

    @Override
    public String toString() {
        return "leave=" + leaveCount + ", give=" + giveCount + ", reject=" + rejectCount + ", jamm=" + jammCount;
    }
}
