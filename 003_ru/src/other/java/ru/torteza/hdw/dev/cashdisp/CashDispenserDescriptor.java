/*
 * Immutable description of a dispenser's boxes: box capacity, reject box capacity, number of boxes
 * and boxDispenseCount. The constructor is private, so instances can only be created inside this
 * class.
 */
package ru.torteza.hdw.dev.cashdisp;

public final class CashDispenserDescriptor
{

    private final int boxCapacity;
    private final int rejectBoxCapacity;
    private final int boxCount;
    private final int boxDispenseCount;

    /**
     * Values are stored as given, with no range checks.
     */
    private CashDispenserDescriptor(int boxCapacity, int rejectBoxCapacity, int boxCount, int boxDispenseCount)
    {
        this.boxCapacity = boxCapacity;
        this.rejectBoxCapacity = rejectBoxCapacity;
        this.boxCount = boxCount;
        this.boxDispenseCount = boxDispenseCount;
    }

    public final int getBoxCapacity()
    {
        return boxCapacity;
    }

    public final int getRejectBoxCapacity()
    {
        return rejectBoxCapacity;
    }

    public final int getBoxCount()
    {
        return boxCount;
    }

    public final int getBoxDispenseCount()
    {
        return boxDispenseCount;
    }

    @Override
    public final String toString()
    {
        // Prints all four values.
        return "CashDispenserDescriptor{" +
                "boxCapacity=" + boxCapacity +
                ", rejectBoxCapacity=" + rejectBoxCapacity +
                ", boxCount=" + boxCount +
                ", boxDispenseCount=" + boxDispenseCount +
                '}';
    }
}
