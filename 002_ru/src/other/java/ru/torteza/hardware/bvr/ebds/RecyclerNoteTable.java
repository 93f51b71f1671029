/*
 * Immutable record of one recycler note slot: its RecyclerStatus bit mask, fill count and
 * capacity, note index, ISO currency code and nominal. All are set once in the constructor and
 * exposed through getters and toString. It defines no equals or hashCode, so instances compare by
 * identity, unlike Note. The constructor does not check the values, so a null status or currency
 * code, or a fill count above capacity, is stored as given.
 */
package ru.torteza.hardware.bvr.ebds;

public class RecyclerNoteTable {
    private final RecyclerStatus status;
    private final int currentFillCount;
    private final int currentCapacity;
    private final int index;
    private final String isoCode;
    private final int nominal;

    public RecyclerNoteTable(RecyclerStatus status,
                             int currentFillCount,
                             int currentCapacity,
                             int index,
                             String isoCode,
                             int nominal) {
        this.status = status;
        this.currentFillCount = currentFillCount;
        this.currentCapacity = currentCapacity;
        this.index = index;
        this.isoCode = isoCode;
        this.nominal = nominal;
    }

    public RecyclerStatus getStatus() {
        return status;
    }

    public int getCurrentFillCount() {
        return currentFillCount;
    }

    public int getCurrentCapacity() {
        return currentCapacity;
    }

    public int getIndex() {
        return index;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public int getNominal() {
        return nominal;
    }

    @Override
    public String toString() {
        return "RecyclerNoteTable{" + "status=" + status + ", currentFillCount=" + currentFillCount + ", currentCapacity=" + currentCapacity + ", index=" + index + ", isoCode='" + isoCode + '\'' + ", nominal=" + nominal + '}';
    }
}
