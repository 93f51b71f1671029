/*
 * A mutable holder for an open flag and two ints, a number and a check number. All getters are
 * private, so outside code writes values through the setters and sees them only through toString.
 */
package ru.torteza.hardware.device.print.kkm.tfa.model;

public final class SessionParams {

    private boolean open;

    private int number;

    private int checkNumber;

    private boolean isOpen() {
        return open;
    }

    public final void setOpen(boolean open) {
        this.open = open;
    }

    private int getNumber() {
        return number;
    }

    public final void setNumber(int number) {
        this.number = number;
    }

    private int getCheckNumber() {
        return checkNumber;
    }

    public final void setCheckNumber(int checkNumber) {
        this.checkNumber = checkNumber;
    }

    @Override
    public final String toString() {
        // The open flag is printed under the label "status".
        return "SessionParams{" + "status=" + open + ", number=" + number
            + ", checkNumber=" + checkNumber + '}';
    }
}
