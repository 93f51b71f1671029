/*
 * A mutable holder for a one-byte type, a checkOFD flag and a raw byte array. Outside code can
 * only write these through the public setters. It can only read them back through toString,
 * because all three getters are private.
 */
package ru.torteza.hardware.device.print.kkm.tfa.model;

import java.util.Arrays;

public final class FDResult {

    private byte type;

    private boolean checkOFD;

    /**
     * setFdData keeps the caller's array itself, so later writes to that array show up in
     * toString. When the field is null, Arrays.toString prints "null" instead of throwing.
     */
    private byte[] fdData;

    private byte getType() {
        return type;
    }

    public final void setType(byte type) {
        this.type = type;
    }

    private boolean getCheckOFD() {
        return checkOFD;
    }

    public final void setCheckOFD(boolean checkOFD) {
        this.checkOFD = checkOFD;
    }

    private byte[] getFdData() {
        return fdData;
    }

    public final void setFdData(byte[] fdData) {
        this.fdData = fdData;
    }

    @Override
    public final String toString() {
        return "FDResult{" + "type=" + type + ", checkOFD=" + checkOFD
            + ", fdData=" + Arrays.toString(fdData) + '}';
    }
}
