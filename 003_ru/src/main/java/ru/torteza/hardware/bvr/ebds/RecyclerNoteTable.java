/*
 * Immutable record of a RecyclerStatus mask, fill count, capacity, index, currency ISO code and
 * nominal. Every getter is private, so outside this class the values are visible only through
 * toString.
 */
package ru.torteza.hardware.bvr.ebds;

public final class RecyclerNoteTable {
    private final RecyclerStatus status;
    private final int fillCount;
    private final int capacity;
    private final int index;
    private final String isoCode;
    private final int nominal;

    public RecyclerNoteTable(RecyclerStatus status, int currentFillCount, int currentCapacity, int index, String isoCode, int nominal) {
        this.status = status;
        this.fillCount = currentFillCount;
        this.capacity = currentCapacity;
        this.index = index;
        this.isoCode = isoCode;
        this.nominal = nominal;
    }

    private RecyclerStatus getStatus() {
        return this.status;
    }

    private int getFillCount() {
        return this.fillCount;
    }

    private int getCapacity() {
        return this.capacity;
    }

    private int getIndex() {
        return this.index;
    }

    private String getIsoCode() {
        return this.isoCode;
    }

    private int getNominal() {
        return this.nominal;
    }

    @Override
    public final String toString() {
        // Labels the fill count and capacity as currentFillCount and currentCapacity, matching the
        // constructor parameters rather than the field names.
        return "RecyclerNoteTable{status=" + this.status + ", currentFillCount=" + this.fillCount + ", currentCapacity=" + this.capacity + ", index=" + this.index + ", isoCode='" + this.isoCode + '\'' + ", nominal=" + this.nominal + '}';
    }
}
