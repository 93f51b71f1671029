/*
 * Accumulates promo sums for one calendar day: updateSums adds to the running total and commission
 * while the date stays on the same day as the stored period, and starts over, clearing the prize
 * sum, when the day changes.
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

    public void updateSums(Date date, int addTotal, int addComm){
        if (date == null) {
            throw new NullPointerException("date can not be null");
        }
        // Days are compared as dd.MM.yyyy text in the default time zone, so any other day resets,
        // earlier or later. Example: total 100 at 10:00, then updateSums at 15:00 the same day
        // adding 50 gives 150; the next day adding 20 gives 20 and prize 0.
        if(period == null || !getDateFormatter().format(date).equals(getDateFormatter().format(period))){
            period = date;
            sumComm = addComm;
            sumTotal = addTotal;
            sumPrize = 0;
        } else {
            period = date;
            sumComm += addComm;
            sumTotal += addTotal;
        }
    }

    public SimpleDateFormat getDateFormatter(){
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
