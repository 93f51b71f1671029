/*
 * Immutable holder of four dispenser sizing numbers, handed to the dispenser driver constructor,
 * which rejects null; subclasses read it back through getDescriptor.
 */
package ru.torteza.hdw.dev.cashdisp;

public class CashDispenserDescriptor {

    /**
     * No field is range-checked, so zero or negative values are kept as given, and a consumer must
     * decide what they mean.
     */
    private final int boxCapacity;
    private final int rejectBoxCapacity;
    private final int boxCount;
    private final int boxDispenseCount;

    public CashDispenserDescriptor(int boxCapacity, int rejectBoxCapacity, int boxCount, int boxDispenseCount) {
        this.boxCapacity = boxCapacity;
        this.rejectBoxCapacity = rejectBoxCapacity;
        this.boxCount = boxCount;
        this.boxDispenseCount = boxDispenseCount;
    }

    public int getBoxCapacity() {
        return boxCapacity;
    }

    public int getRejectBoxCapacity() {
        return rejectBoxCapacity;
    }

    public int getBoxCount() {
        return boxCount;
    }

    public int getBoxDispenseCount() {
        return boxDispenseCount;
    }

    /**
     * The output lists all four values in declaration order, so a log line shows the complete
     * sizing at once.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CashDispenserDescriptor");
        sb.append("{boxCapacity=").append(boxCapacity);
        sb.append(", rejectBoxCapacity=").append(rejectBoxCapacity);
        sb.append(", boxCount=").append(boxCount);
        sb.append(", boxDispenseCount=").append(boxDispenseCount);
        sb.append('}');
        return sb.toString();
    }

}
