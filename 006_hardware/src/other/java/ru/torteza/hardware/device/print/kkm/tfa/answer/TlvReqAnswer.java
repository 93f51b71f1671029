/*
 * A mutable holder for two integers, typeFd and lengthFd, read and written through plain getters
 * and setters.
 */
package ru.torteza.hardware.device.print.kkm.tfa.answer;

public class TlvReqAnswer {
    private int typeFd;
    private int lengthFd;

    public int getTypeFd() {
        return typeFd;
    }

    public void setTypeFd(int typeFd) {
        this.typeFd = typeFd;
    }

    public int getLengthFd() {
        return lengthFd;
    }

    public void setLengthFd(int lengthFd) {
        this.lengthFd = lengthFd;
    }
}
