/*
 * Captures a box number, its counts map and its last collection date as one value. BoxImpl.empty
 * turns such a snapshot from storage.cleanBox into its result. No setter exists, so all three
 * values stay as they were at construction.
 */
package ru.torteza.storage.cash;

import java.util.Date;
import java.util.Map;

import ru.torteza.hardware.currency.Denomination;

/**
 * Снимок состояния кассеты
 */
public final class BoxSnapshot {

    /** Номер кассеты */
    private short boxId;

    /** Данные снимка */
    private final Map<Denomination, Integer> counts;

    private final Date lastEmpty;

    /**
     * Конструктор
     *
     * @param boxId     Номер кассеты
     * @param counts    Снимок состояния кассеты
     * @param lastEmpty Дата последней инкассации
     */
    public BoxSnapshot(short boxId, Map<Denomination, Integer> counts, Date lastEmpty) {
        // A missing map fails with IllegalArgumentException, whereas BoxData reports a null map
        // with NullPointerException.
        if (counts == null) {
            throw new IllegalArgumentException("Counts must be specify");
        }

        this.boxId = boxId;
        this.counts = counts;
        this.lastEmpty = lastEmpty;
    }

    public short getBoxId() {
        return boxId;
    }

    public Map<Denomination, Integer> getCounts() {
        return counts;
    }

    public Date getLastEmpty() {
        return lastEmpty;
    }

    @Override
    public final String toString() {
        return "Collection{" +
                "boxId=" + boxId +
                ", counts=" + counts +
                ", lastEmpty=" + lastEmpty +
                '}';
    }
}
