/*
 * Serializable record of one statistics period: when it began and how many times each event
 * occurred.
 */
package ru.torteza.hardware.device.cashin.validator.statistics;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StoreData implements Serializable {
    static final long serialVersionUID = -6454088190866263390L;
    /**
     * Set at creation; deserialization restores the stored time, not the load time.
     */
    private final Date from = new Date();
    private final Map<Event, Integer> stat = new HashMap<Event, Integer>();

    public StoreData() {
    }

    public Date getFrom() {
        return from;
    }

    public Map<Event, Integer> getStat() {
        // Returns the live map, which StatisticStore mutates directly.
        return stat;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[date=" + from + ", stat=" + this.stat + "]";
    }
}
