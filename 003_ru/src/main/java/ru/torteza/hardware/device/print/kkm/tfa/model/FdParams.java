/*
 * Holds two ints, a type and a length. Only the type has a public getter; the length can be set
 * from outside but cannot be read back, and the class has no toString.
 */
package ru.torteza.hardware.device.print.kkm.tfa.model;

public final class FdParams {

    private int typeFd;

    private int lengthFd;

    public final int getTypeFd() {
        return typeFd;
    }

    public final void setTypeFd(int typeFd) {
        this.typeFd = typeFd;
    }

    private int getLengthFd() {
        return lengthFd;
    }

    public final void setLengthFd(int lengthFd) {
        this.lengthFd = lengthFd;
    }

}
