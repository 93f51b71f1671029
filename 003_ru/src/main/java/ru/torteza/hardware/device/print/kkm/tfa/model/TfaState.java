/*
 * Holds a device snapshot: a factory number, a date, a critical-error flag and an int printer
 * status. The three isPrinter methods read the status code, so callers can test readiness without
 * comparing numbers themselves. equals and hashCode use the factory number, the error flag and the
 * status, but not the date.
 */
package ru.torteza.hardware.device.print.kkm.tfa.model;

import java.util.Date;
import java.util.Objects;

public final class TfaState {

    private static int FLAG_1 = 0;

    private static int FLAG_2 = 0;

    private static int FLAG_3 = 1;

    private static int FLAG_4 = 2;

    private static int FLAG_5 = 3;

    private static int FLAG_6 = 5;

    private static int FLAG_7 = 6;

    private static int FLAG_8 = 7;

    private String factoryNumber;

    private Date date;

    private boolean criticalError;

    /**
     * Raw status code. The three checks below read it differently: 0 is neither not-ready-free nor
     * not-OK, 1 is the only ready value, and 2 is busy.
     */
    private int printerStatus;

    public final String getFactoryNumber() {
        return factoryNumber;
    }

    public final void setFactoryNumber(String factoryNumber) {
        this.factoryNumber = factoryNumber;
    }

    public final Date getDate() {
        return date;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public final boolean isCriticalError() {
        return criticalError;
    }

    public final void setCriticalError(boolean criticalError) {
        this.criticalError = criticalError;
    }

    public final int getPrinterStatus() {
        return printerStatus;
    }

    public final void setPrinterStatus(int printerStatus) {
        this.printerStatus = printerStatus;
    }

    /**
     * True for every code except 1. For example, status 0 gives true here while isPrinterNotOk
     * gives false.
     */
    public final boolean isPrinterNotReady() {
        return printerStatus != 1;
    }

    /**
     * True for every code except 0. Status 2 makes this, isPrinterNotReady and isPrinterBusy all
     * true together.
     */
    public final boolean isPrinterNotOk() {
        return printerStatus != 0;
    }

    public final boolean isPrinterBusy() {
        return printerStatus == 2;
    }

    @Override
    public final String toString() {
        // The error flag is printed under the label "status".
        return "TfaState{" + "factoryNamber=" + factoryNumber + ", date="
            + date + ", status=" + criticalError + ", printerStatus=" + printerStatus + '}';
    }

    @Override
    public final int hashCode() {
        // With a null factory number, no critical error and status 1, the hash runs 3 to 87 to
        // 2523 to 73168. The date is left out, so it matches equals.
        int hash = 3;
        hash = 29 * hash + Objects.hashCode(this.factoryNumber);
        hash = 29 * hash + (this.criticalError ? 1 : 0);
        hash = 29 * hash + this.printerStatus;
        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact runtime classes. Since the class is final, this works the same as an
        // instanceof check.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TfaState other = (TfaState) obj;
        if (this.criticalError != other.criticalError) {
            return false;
        }
        if (this.printerStatus != other.printerStatus) {
            return false;
        }
        // Objects.equals treats two null factory numbers as equal. Two states that differ only in
        // date are equal.
        return Objects.equals(this.factoryNumber, other.factoryNumber);
    }

}
