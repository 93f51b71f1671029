package ru.torteza.hardware.device.cashin.cctalk2;

/**
 * State of one coin tube: whether it is full (its bit in the tube mask) and how many coins it
 * holds. Its position in the list the driver returns is the tube index.
 */
public final class TubeStatus {

    private final boolean full;
    private final int count;

    public TubeStatus(boolean full, int count) {
        this.full = full;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    /**
     * Two snapshots are equal when both the full flag and the count are; the dispense loop waits
     * for a change.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TubeStatus)) {
            return false;
        }
        TubeStatus other = (TubeStatus) obj;
        return full == other.full && count == other.count;
    }

    @Override
    public int hashCode() {
        return 31 * (full ? 1 : 0) + count;
    }

    @Override
    public String toString() {
        return "TubeStatus{full=" + full + ", count=" + count + '}';
    }
}
