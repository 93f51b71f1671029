/*
 * A mutable holder for three numbers: an int number and two longs, numberFD and fiscalFlag. Each
 * field has its own final getter and setter, and toString puts all three on one line. Fields that
 * were never set read as 0.
 */
package ru.torteza.hardware.device.print.kkm.tfa.model;

public final class CheckResult {

    private int number;
    /**
     * This is a long, so a value above Integer.MAX_VALUE (2147483647) fits without wrapping to a
     * negative number.
     */
    private long numberFD;
    private long fiscalFlag;

    public final int getNumber() {
        return number;
    }

    public final void setNumber(int number) {
        this.number = number;
    }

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

    @Override
    public final String toString() {
        return "CheckResult{" + "number=" + number + ", numberFD=" + numberFD
            + ", fiscalFlag=" + fiscalFlag + '}';
    }

}
