/*
 * Immutable value for one coin tube, holding whether it is full and how many coins it holds;
 * getTubeStatus builds sixteen of these, one per tube, from the device answer.
 */
package ru.torteza.hardware.device.cashin.coin.mei;

public class TubeStatus {
    private final boolean full;
    private final int count;

    public TubeStatus(boolean full, int count) {
        this.full = full;
        this.count = count;
    }

    public boolean isFull() {
        return full;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "TubeStatus{" +
                "full=" + full +
                ", count=" + count +
                '}';
    }

    @Override
    public int hashCode() {
        // Hash and equals both use exactly full and count, so equal pairs hash alike, e.g.
        // full=true, count=3 gives 41*(41*7+1)+3 = 11811.
        int hash = 7;
        hash = 41 * hash + (this.full ? 1 : 0);
        hash = 41 * hash + this.count;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TubeStatus other = (TubeStatus) obj;
        if (this.full != other.full) {
            return false;
        }
        if (this.count != other.count) {
            return false;
        }
        return true;
    }
}
