package ru.torteza.application.statistic.adv;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.reference.adv.AdvStatistic;

/**
 * What AdvStatisticStore keeps in its file: the start of the current period and the counts by
 * "id + type" key.
 */
final class StoreData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Date from = new Date();
    private final Map<String, AdvStatistic> stat = new HashMap<String, AdvStatistic>();

    Date getFrom() {
        return from;
    }

    Map<String, AdvStatistic> getStat() {
        return stat;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[date=" + from + ", stat=" + stat + "]";
    }
}
