/*
 * A mutable holder for a report's FD number, fiscal flag, count of unconfirmed documents and the
 * date of the first unconfirmed one. Every field has a public final getter and setter, and
 * toString prints all four.
 */
package ru.torteza.hardware.device.print.kkm.tfa.model;

import java.util.Date;

public final class ReportResult {

    private long numberFD;
    private long fiscalFlag;
    /**
     * A long, so counts beyond the int range are kept exactly. It reads 0 until set.
     */
    private long unconfirmedDocCount;
    /**
     * Stays null until set, and toString then prints "null". The Date is held by reference, so
     * later changes the caller makes to it carry over.
     */
    private Date firstUnconfirmedDocDate;

    public final long getNumberFD() {
        return numberFD;
    }

    public final void setNumberFD(long numberFD) {
        this.numberFD = numberFD;
    }

    public final long getFiscalFlag() {
        return fiscalFlag;
    }

    public final void setFiscalFlag(long fiscalFlag) {
        this.fiscalFlag = fiscalFlag;
    }

    public final long getUnconfirmedDocCount() {
        return unconfirmedDocCount;
    }

    public final void setUnconfirmedDocCount(long unconfirmedDocCount) {
        this.unconfirmedDocCount = unconfirmedDocCount;
    }

    public final Date getFirstUnconfirmedDocDate() {
        return firstUnconfirmedDocDate;
    }

    public final void setFirstUnconfirmedDocDate(Date firstUnconfirmedDocDate) {
        this.firstUnconfirmedDocDate = firstUnconfirmedDocDate;
    }

    @Override
    public final String toString() {
        return "ReportResult{" + "numberFD=" + numberFD
            + ", fiscalFlag=" + fiscalFlag
            + ", unconfirmedDocCount=" + unconfirmedDocCount
            + ", firstUnconfirmedDocDate=" + firstUnconfirmedDocDate + '}';
    }
}
