/*
 * A mutable holder for a confirmation date, a byte array and a long FD number. Values go in only
 * through the public setters and come back out only through toString, since every getter is
 * private.
 */
package ru.torteza.hardware.device.print.kkm.tfa.model;

import java.util.Arrays;
import java.util.Date;

public final class OFDConfirmResult {

    private Date confirmDate;

    /**
     * The array is kept as given, with no copy. A null array prints as "null" in toString.
     */
    private byte[] fiscalFlagOFD;

    /**
     * Defaults to 0 until setNumberFD runs, and toString then prints 0.
     */
    private long numberFD;

    private Date getConfirmDate() {
        return confirmDate;
    }

    public final void setConfirmDate(Date confirmDate) {
        this.confirmDate = confirmDate;
    }

    private byte[] getFiscalFlagOFD() {
        return fiscalFlagOFD;
    }

    public final void setFiscalFlagOFD(byte[] fiscalFlagOFD) {
        this.fiscalFlagOFD = fiscalFlagOFD;
    }

    private long getNumberFD() {
        return numberFD;
    }

    public final void setNumberFD(long numberFD) {
        this.numberFD = numberFD;
    }

    @Override
    public final String toString() {
        return "OFDConfirmResult{" + "confirmDate=" + confirmDate
            + ", fiscalFlagOFD=" + Arrays.toString(fiscalFlagOFD)
            + ", numberFD=" + numberFD + '}';
    }
}
