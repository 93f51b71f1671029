/*
 * Decodes a three-byte validator status frame into single-bit flags and small codes, and keeps a
 * scanned barcode alongside it for printing. The numbered accessors each mask one bit of one byte,
 * and the named flags re-expose those bits under driver terms. The two code getters take the low
 * five bits of the first byte, but only when their guard bits are set. Instances compare and hash
 * by the three status bytes alone, so two statuses with different barcodes are equal.
 */
package ru.torteza.hardware.device.cashin.validator.gpt22;

import java.util.Arrays;

import ru.torteza.io.util.ByteUtils;

public final class GptStatus {
    
    /**
     * Always exactly three bytes, as the constructor enforces; the accessors index 0 to 2 without
     * further checks.
     */
    private final byte[] data;
    /**
     * Only read by toString; it plays no part in equality or hashing.
     */
    private final byte[] barcode;

    /**
     * Both arrays are kept as given and not copied, so later writes by the caller change what this
     * status reports. A null or wrongly sized data array fails at once with
     * IllegalArgumentException; barcode is not checked.
     */
    public GptStatus(byte[] data, byte[] barcode) {
        if (data == null || data.length != 3) {
            throw new IllegalArgumentException("data size must be 3 bytes");
        } else {
            this.data = data;
            this.barcode = barcode;
        }
    }
    
    public final boolean isByte0Bit7() {
        // The byte is sign-extended before masking, but the mask clears the upper bits: 0x80 reads
        // as -128, -128 & 0x80 gives 0x80, and the flag is true.
        return (data[0] & 0x80) != 0;
    }

    public final boolean isByte0Bit6() {
        return (data[0] & 0x40) != 0;
    }

    public final boolean isByte0Bit5() {
        return (data[0] & 0x20) != 0;
    }

    public final boolean isByte1Bit7() {
        return (data[1] & 0x80) != 0;
    }

    public final boolean isByte1Bit6() {
        return (data[1] & 0x40) != 0;
    }

    public final boolean isByte1Bit5() {
        return (data[1] & 0x20) != 0;
    }

    public final boolean isByte1Bit4() {
        return (data[1] & 0x10) != 0;
    }

    public final boolean isByte1Bit3() {
        return (data[1] & 8) != 0;
    }

    public final boolean isByte1Bit2() {
        return (data[1] & 4) != 0;
    }

    public final boolean isByte1Bit1() {
        return (data[1] & 2) != 0;
    }

    public final boolean isByte1Bit0() {
        return (data[1] & 1) != 0;
    }

    public final boolean isByte2Bit7() {
        return (data[2] & 0x80) != 0;
    }

    public final boolean isByte2Bit6() {
        return (data[2] & 0x40) != 0;
    }

    public final boolean isByte2Bit5() {
        return (data[2] & 0x20) != 0;
    }

    public final boolean isByte2Bit4() {
        return (data[2] & 0x10) != 0;
    }

    public final boolean isByte2Bit3() {
        return (data[2] & 8) != 0;
    }

    public final boolean isByte2Bit2() {
        return (data[2] & 4) != 0;
    }

    public final boolean isByte2Bit1() {
        return (data[2] & 2) != 0;
    }

    public final boolean isByte2Bit0() {
        return (data[2] & 1) != 0;
    }

    /**
     * byte0[4-0], when byte0 bit 5 or bit 7 is set
     */
    public final Integer getStatusCode() {
        if (isByte0Bit5() || isByte0Bit7()) {
            // Example: data[0] = 0xA3 has bits 7 and 5 set, so the guard passes and 0xA3 & 0x1F
            // gives 3; with data[0] = 0x43 neither bit is set and null comes back.
            return data[0] & 0b11111;
        } else {
            return null;
        }
    }

    /**
     * byte0[4-0], when byte1 bit 4 is set
     */
    public final Integer getSubCode() {
        if (isByte1Bit4()) {
            // Reads the same five bits of byte 0 as getStatusCode, but under a guard taken from
            // byte 1.
            return data[0] & 31;
        } else {
            return null;
        }
    }

    // The flags under the names the drivers read them by. Idling is not reported together with
    // stacked, and no bit reports the stacker as out.
    public final boolean isStacked() {
        return isByte0Bit7();
    }

    public final boolean isReturned() {
        return isByte0Bit6();
    }

    public final boolean isEscrowed() {
        return isByte0Bit5();
    }

    public final boolean isCheated() {
        return isByte1Bit7();
    }

    public final boolean isPowerUp() {
        return isByte1Bit6();
    }

    public final boolean isInvalid() {
        return isByte1Bit5();
    }

    public final boolean isRejected() {
        return isByte1Bit4();
    }

    public final boolean isStacking() {
        return isByte1Bit3();
    }

    public final boolean isReturning() {
        return isByte1Bit2();
    }

    public final boolean isAccepting() {
        return isByte1Bit1();
    }

    public final boolean isIdling() {
        return isByte1Bit0() && !isStacked();
    }

    public final boolean isInhibited() {
        return isByte2Bit7();
    }

    public final boolean isDisabled() {
        return isByte2Bit6();
    }

    public final boolean isTimeout() {
        return isByte2Bit5();
    }

    public final boolean isPowerUpWithBill() {
        return isByte2Bit4();
    }

    public final boolean isStackerFull() {
        return isByte2Bit3();
    }

    public final boolean isStackerOut() {
        return false;
    }

    public final boolean isStackerJammed() {
        return isByte2Bit1();
    }

    public final boolean isBillJammed() {
        return isByte2Bit0();
    }

    public final Integer getBillType() {
        // Both of these return null rather than zero when the guard bits are clear, so unboxing
        // the result to int then throws NullPointerException.
        return getStatusCode();
    }

    public final Integer getRejectCode() {
        return getSubCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        final GptStatus other = (GptStatus) obj;

        // Both arrays hold three bytes by the constructor's check, so the loop cannot run past
        // other.data.
        for (int i = 0; i < data.length; i++) {
            if (data[i] != other.data[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = 3;
        // Hashes data only, matching equals, so equal statuses share a hash even when their
        // barcodes differ.
        hash = 89 * hash + Arrays.hashCode(this.data);
        return hash;
    }

    @Override
    public final String toString() {
        return "GptStatus{" + "data=" + ByteUtils.bytesToHexSpaced(data)+ ", bar=" + ByteUtils.bytesToHexSpaced(barcode) +'}';
    }

}
