/*
 * A mutable holder for an int number and two longs, numberFD and fiscalFlag. Each has a public
 * final getter and setter, and toString lists all three. Unset fields read as 0.
 */
package ru.torteza.hardware.device.print.kkm.tfa.model;

public final class SessionResult {

    private int number;
    /**
     * This is a long, so an FD number above 2147483647 is kept without overflow.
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
        return "SessionResult{" + "number=" + number + ", numberFD=" + numberFD
            + ", fiscalFlag=" + fiscalFlag + '}';
    }

}
