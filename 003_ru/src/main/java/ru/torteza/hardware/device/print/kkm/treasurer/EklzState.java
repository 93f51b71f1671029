/*
 * Holds an error code and a flags word and prints both in toString; error is fixed at construction
 * (0 with the no-argument form) and only flags can be changed later.
 */
package ru.torteza.hardware.device.print.kkm.treasurer;

public final class EklzState {

    private int error;
    private int flags;

    public EklzState(final int error) {
        this.error = error;
    }

    public EklzState() {
    }

    private int getError() {
        return error;
    }

    private void setError(final int error) {
        this.error = error;
    }

    private int getFlags() {
        return flags;
    }

    public void setFlags(final int flags) {
        this.flags = flags;
    }

    @Override
    public String toString() {
        return "EklzState{" + "error=" + error + ", flags=" + flags + '}';
    }
}
