/*
 * Wraps one seven-byte status reply plus an optional extended block, and turns single bits into
 * state tests. Byte 1 holds the flags read by isIdling through isReturned. Byte 2 holds the
 * cheated-to-calibration flags. Byte 3 holds the power-up, invalid-command and failure flags
 * together with a five-bit code, and byte 4 holds the download flag. The driver compares
 * successive instances with equals to spot changes.
 */
package ru.torteza.hardware.bvr.ebds;

import java.util.Arrays;

import ru.torteza.io.utils.BU;

public class EbdsStatus {
    private final byte[] data;
    private final byte[] extendedData;

    /**
     * Rejects anything but exactly seven data bytes; both arrays are kept as passed, and
     * extendedData may be null.
     */
    public EbdsStatus(byte[] data, byte[] extendedData) {
        if (data == null || data.length != 7) {
            throw new IllegalArgumentException("Data must be a length of 7 bytes, but recv: " + BU.toString(data));
        }
        this.data = data;
        this.extendedData = extendedData;
    }

    public boolean isIdling() {
        return (data[1] & 0x1) != 0;
    }

    /**
     * True only when byte 1 equals 0x01, so idling with any other byte-1 flag also set returns
     * false, unlike isIdling.
     */
    public boolean isOnlyIdling() {
        return data[1] == 0x1;
    }

    public boolean isAccepting() {
        return (data[1] & 0x2) != 0;
    }

    public boolean isEscrowed() {
        return (data[1] & 0x4) != 0;
    }

    public boolean isStacking() {
        return (data[1] & 0x8) != 0;
    }

    /**
     * Requires the 0x10 flag and an extended block with at least one nonzero byte; a missing or
     * all-zero block reports not stacked.
     */
    public boolean isStacked() {
        return (data[1] & 0x10) != 0 && extendedData != null && !isExtNull();
    }

    public boolean isReturning() {
        return (data[1] & 0x20) != 0;
    }

    public boolean isReturned() {
        return (data[1] & 0x40) != 0;
    }

    public boolean isCheated() {
        return (data[2] & 0x1) != 0;
    }

    public boolean isRejected() {
        return (data[2] & 0x2) != 0;
    }

    public boolean isJammed() {
        return (data[2] & 0x4) != 0;
    }

    public boolean isStackerFull() {
        return (data[2] & 0x8) != 0;
    }

    public boolean isCassetteAttached() {
        return (data[2] & 0x10) != 0;
    }

    public boolean isPaused() {
        return (data[2] & 0x20) != 0;
    }

    public boolean isCalibration() {
        return (data[2] & 0x40) != 0;
    }

    public boolean isPowerUp() {
        return (data[3] & 0x1) != 0;
    }

    public boolean isInvalidCommand() {
        return (data[3] & 0x2) != 0;
    }

    public boolean isFailure() {
        return (data[3] & 0x4) != 0;
    }

    /**
     * Takes bits 3 to 7 of byte 3, giving 0 to 31: for 0x2C the result is (0x2C & 0xF8) >> 3 = 5.
     */
    public int getBillCode() {
        return (data[3] & 0xF8) >> 3;
    }

    public byte[] getExtendedData() {
        return extendedData;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isFlashDownload() {
        return (data[4] & 0x2) != 0;
    }

    @Override
    public String toString() {
        return "EbdsStatus{" +
                "data=" + BU.toString(data) +
                ", ext=" + BU.toString(extendedData) +
                '}';
    }

    /**
     * Compares bytes 1 to 6 exactly and byte 0 with its lowest bit masked off; extended data is
     * not compared, so statuses differing only there or in that bit are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final EbdsStatus other = (EbdsStatus) obj;
        for (int i = 1; i < data.length; i++) {
            if (data[i] != other.data[i]) {
                return false;
            }
        }
        return (data[0] & 0xFE) == (other.data[0] & 0xFE);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 17 * hash + Arrays.hashCode(this.data);
        return hash;
    }

    /**
     * A null array counts as all-zero.
     */
    private boolean isExtNull() {
        if (extendedData != null) {
            for (byte b : extendedData) {
                if (b != 0) return false;
            }
        }
        return true;
    }
}
