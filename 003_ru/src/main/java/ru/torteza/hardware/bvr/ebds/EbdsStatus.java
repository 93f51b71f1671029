/*
 * Decodes one seven-byte status reply into flags. Byte 1 holds the bill-path states, byte 2 the
 * faults and stacker conditions, byte 3 power-up, invalid command, failure and an error code, and
 * byte 4 one extra flag. The optional extended bytes carry the note data parsed by EbdsDevice.
 * They affect only isStacked and are left out of equals and hashCode, so a status change is seen
 * only when the seven status bytes differ.
 */
package ru.torteza.hardware.bvr.ebds;

import java.util.Arrays;

import ru.torteza.io.util.ByteUtils;

public final class EbdsStatus {
    private final byte[] statusBytes;
    private final byte[] extendedBytes;

    /**
     * Rejects null or any length other than 7; the array is kept as given, not copied.
     */
    public EbdsStatus(byte[] data, byte[] extendedData) {
        if (data == null || data.length != 7) {
            throw new IllegalArgumentException("Data must be a length of 7 bytes, but recv: " + ByteUtils.bytesToHexSpaced(data));
        }
        this.statusBytes = data;
        this.extendedBytes = extendedData;
    }

    public final boolean isIdling() {
        return (this.statusBytes[1] & 1) != 0;
    }

    /**
     * True only when byte 1 is exactly 0x01, meaning idling with no accepting, escrow or other
     * path bit; 0x03 gives false even though isIdling is true.
     */
    public final boolean isEnabled() {
        return this.statusBytes[1] == 1;
    }

    public final boolean isAccepting() {
        return (this.statusBytes[1] & 2) != 0;
    }

    public final boolean isEscrow() {
        return (this.statusBytes[1] & 4) != 0;
    }

    public final boolean isStacking() {
        return (this.statusBytes[1] & 8) != 0;
    }

    /**
     * A stacked bit without non-zero extended bytes reads as not stacked, so the stacked event
     * waits until note data is present.
     */
    public final boolean isStacked() {
        return (this.statusBytes[1] & 16) != 0 && this.extendedBytes != null && !this.isExtendedEmpty();
    }

    public final boolean isReturning() {
        return (this.statusBytes[1] & 32) != 0;
    }

    public final boolean isReturned() {
        return (this.statusBytes[1] & 64) != 0;
    }

    public final boolean isCheated() {
        return (this.statusBytes[2] & 1) != 0;
    }

    public final boolean isRejected() {
        return (this.statusBytes[2] & 2) != 0;
    }

    public final boolean isJammed() {
        return (this.statusBytes[2] & 4) != 0;
    }

    public final boolean isStackerFull() {
        return (this.statusBytes[2] & 8) != 0;
    }

    public final boolean isStackOut() {
        return (this.statusBytes[2] & 16) != 0;
    }

    public final boolean isPaused() {
        return (this.statusBytes[2] & 32) != 0;
    }

    public final boolean isCalibrating() {
        return (this.statusBytes[2] & 64) != 0;
    }

    public final boolean isPowerUp() {
        return (this.statusBytes[3] & 1) != 0;
    }

    public final boolean isInvalidCommand() {
        return (this.statusBytes[3] & 2) != 0;
    }

    public final boolean isFailure() {
        return (this.statusBytes[3] & 4) != 0;
    }

    /**
     * Bits 3 to 7 of byte 3: for example, 0x2C gives 0x28 >> 3 = 5, and the mask also drops the
     * sign of negative bytes.
     */
    private int getErrorCode() {
        return (this.statusBytes[3] & 248) >> 3;
    }

    public final byte[] getExtendedBytes() {
        return this.extendedBytes;
    }

    public final byte[] getStatusBytes() {
        return this.statusBytes;
    }

    public final boolean isExtraFlag() {
        return (this.statusBytes[4] & 2) != 0;
    }

    @Override
    public final String toString() {
        return "EbdsStatus{data=" + ByteUtils.bytesToHexSpaced(this.statusBytes) + ", ext=" + ByteUtils.bytesToHexSpaced(this.extendedBytes) + '}';
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (this.getClass() != obj.getClass()) {
            return false;
        } else {
            EbdsStatus other = (EbdsStatus) obj;

            // Bytes 1 to 6 must match exactly; both arrays have length 7 because the constructor
            // checks it.
            for (int i = 1; i < this.statusBytes.length; ++i) {
                if (this.statusBytes[i] != other.statusBytes[i]) {
                    return false;
                }
            }

            // the lowest bit of the first byte is ignored
            return (this.statusBytes[0] & 254) == (other.statusBytes[0] & 254);
        }
    }

    @Override
    public final int hashCode() {
        // Byte 0 counts without its lowest bit, as in equals.
        byte[] key = this.statusBytes.clone();
        key[0] &= 254;
        return 51 + Arrays.hashCode(key);
    }

    /**
     * Null or all-zero extended data counts as empty.
     */
    private boolean isExtendedEmpty() {
        if (this.extendedBytes != null) {
            byte[] bytes = this.extendedBytes;
            int length = bytes.length;

            for (int i = 0; i < length; ++i) {
                byte b = bytes[i];
                if (b != 0) {
                    return false;
                }
            }
        }

        return true;
    }
}
