/*
 * Serializable bean that pairs a CashUnit with enable and secure flags and a start/end time
 * window. The setters do no checks, so startTime may be null or later than endTime, and toString
 * prints every field as it is stored.
 */
package ru.torteza.cash.unit;

import java.io.Serializable;
import java.util.Date;

public class CashUnitGroup implements Serializable {

    /**
     * Fixed serialization id; changing it makes instances serialized earlier unreadable by
     * ObjectInputStream.
     */
    private static final long serialVersionUID = 5587199822230760758L;

    private CashUnit cashUnit;
    private boolean enable;
    private boolean secure;
    private Date startTime;
    private Date endTime;

    public CashUnit getCashUnit() {
        return cashUnit;
    }

    public void setCashUnit(CashUnit cashUnit) {
        this.cashUnit = cashUnit;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Stores the caller's Date reference as is, so later changes to that Date object show through
     * getStartTime.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "CashUnitGroup{" +
                "cashUnit=" + cashUnit +
                ", enable=" + enable +
                ", secure=" + secure +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }
}
