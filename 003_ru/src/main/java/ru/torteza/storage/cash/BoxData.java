/*
 * Holds one box's state: a map from denomination to count, plus the dates of the last collection
 * and the last refill. It is serializable, so the state can be stored. The fields are final, but
 * the map is stored and returned as the same reference, so its contents can still change through
 * any holder of it.
 */
package ru.torteza.storage.cash;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.hardware.currency.Denomination;

/**
 * Данные кассеты ридонли
 */
class BoxData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Denomination, Integer> counts;

    private final Date lastEmpty;

    private final Date lastRefill;

    /**
     * The no-argument form starts with an empty, mutable HashMap and both dates null, meaning no
     * collection or refill has happened yet.
     */
    public BoxData() {
        this.counts = new HashMap<>();
        this.lastEmpty = null;
        this.lastRefill = null;
    }

    /**
     * Конструктор
     *
     * @param counts     Содержимое кассеты
     * @param lastEmpty  Дата последней инкассации
     * @param lastRefill Дата последнего пополнения
     */
    public BoxData(Map<Denomination, Integer> counts, Date lastEmpty, Date lastRefill) {
        // Only the counts map is required. Either date may be null.
        if (counts == null) {
            throw new NullPointerException("Counts is null");
        }
        this.counts = counts;
        this.lastEmpty = lastEmpty;
        this.lastRefill = lastRefill;
    }

    public Map<Denomination, Integer> getCounts() {
        return counts;
    }

    public Date getLastEmpty() {
        return lastEmpty;
    }

    public Date getLastRefill() {
        return lastRefill;
    }

    @Override
    public String toString() {
        return "BoxData{" +
                "counts=" + counts +
                ", lastEmpty=" + lastEmpty +
                ", lastRefill=" + lastRefill +
                '}';
    }
}
