/*
 * Serializable running totals for one calendar day; updateSums adds amounts within the same day
 * and restarts every sum when the day changes.
 */
package ru.torteza.statistic;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PromoStatistic implements Serializable {
    private static final String SDF = "dd.MM.yyyy";

    static final long serialVersionUID = 1286502212271864338L;
    private Date period;
    private int sumTotal;
    private int sumComm;
    private int sumPrize;

    public Date getPeriod() {
        return period;
    }

    public int getSumComm() {
        return sumComm;
    }

    public int getSumPrize() {
        return sumPrize;
    }

    public int getSumTotal() {
        return sumTotal;
    }

    public void setPeriod(Date period) {
        this.period = period;
    }

    public void setSumComm(int sumComm) {
        this.sumComm = sumComm;
    }

    public void setSumPrize(int sumPrize) {
        this.sumPrize = sumPrize;
    }

    public void setSumTotal(int sumTotal) {
        this.sumTotal = sumTotal;
    }

    /**
     * Compares days by formatting both dates as dd.MM.yyyy in the default time zone. On the same
     * day it adds to sumTotal and sumComm and keeps sumPrize. On a different day, or with no
     * period yet, it replaces the totals and zeroes sumPrize. Example: totals 100/5 on 01.03 plus
     * an update of 30/2 the same day give 130/7, while the next day gives 30/2. period becomes the
     * passed date in both branches.
     */
    public void updateSums(Date date, int addTotal, int addComm) {
        if (date == null) {
            throw new NullPointerException("date can not be null");
        }
        if (period != null && getDateFormatter().format(date).equals(getDateFormatter().format(period))) {
            period = date;
            sumComm += addComm;
            sumTotal += addTotal;
        } else {
            period = date;
            sumComm = addComm;
            sumTotal = addTotal;
            sumPrize = 0;
        }
    }

    /**
     * Returns a new formatter on each call, so no SimpleDateFormat instance is shared between
     * callers or threads.
     */
    public SimpleDateFormat getDateFormatter() {
        return new SimpleDateFormat(SDF);
    }

    @Override
    public String toString() {
        return "PromoStatistic{" +
                "period=" + period +
                ", sumTotal=" + sumTotal +
                ", sumComm=" + sumComm +
                ", sumPrize=" + sumPrize +
                '}';
    }
}
