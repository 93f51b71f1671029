package ru.torteza.pos.terminal;

import java.io.Serializable;
import java.util.Date;

/**
 * What the POS terminal keeps between runs (pos-data.obj): when its business day was last closed
 * and whether that close was the scheduled one.
 */
public class PosData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date lastCloseBusinessDay;
    private boolean scheduled;

    public Date getLastCloseBusinessDay() {
        return lastCloseBusinessDay;
    }

    public void setLastCloseBusinessDay(Date lastCloseBusinessDay) {
        this.lastCloseBusinessDay = lastCloseBusinessDay;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    @Override
    public String toString() {
        return "PosData{lastCloseBusinessDay=" + lastCloseBusinessDay + ", scheduled=" + scheduled + '}';
    }
}
