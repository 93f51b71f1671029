/*
 * Holds one seven-byte validator status reply plus optional extended bytes. It exposes single flag
 * bits of bytes 1 to 4 both by position and under named accessors that delegate to the positional
 * ones. Instances come from EbdsValidator's reply parsing. Equality and hashing ignore the low
 * four bits of byte 0 and all of the extended data, so two replies with the same flags compare
 * equal.
 */
package ru.torteza.hardware.device.cashin.validator.ebds;

import java.util.Arrays;

import ru.torteza.hardware.utils.ByteUtils2;

/**
 * Контейнер для хранения состояния валидатора.
 */
public final class EbdsStatus {

    /**
     * A shared all-zero status with null extended data. Every flag accessor on it returns false,
     * and getSpeedCode returns 0.
     */
    public static final EbdsStatus EMPTY = new EbdsStatus(new byte[7], null);
    /**
     * Состояние устройства.
     */
    private byte[] data;
    /**
     * Дополнительные данные ответа.
     */
    private byte[] extendedData;

    /**
     * Both arrays are kept as given, without copying, so later changes by the caller show through.
     * Null or any length other than seven is rejected.
     */
    public EbdsStatus(byte[] data, byte[] extendedData) {
        if ((data == null) || (data.length != 7)) {
            throw new IllegalArgumentException("Данные должны быть длиной 7 символов");
        }
        this.data = data;
        this.extendedData = extendedData;
    }

    /**
     * Each isByteNBitK tests one mask on data[N]. Only bits 0 to 6 of bytes 1 and 2, bits 0 to 2
     * of byte 3 and bit 1 of byte 4 have accessors.
     */
    public final boolean isByte1Bit0() {
        return ((this.data[1] & 0x01) != 0);
    }

    public final boolean isByte1Bit1() {
        return ((this.data[1] & 0x02) != 0);
    }

    public final boolean isByte1Bit2() {
        return ((this.data[1] & 0x04) != 0);
    }

    public final boolean isByte1Bit3() {
        return ((this.data[1] & 0x08) != 0);
    }

    public final boolean isByte1Bit4() {
        return ((this.data[1] & 0x10) != 0);
    }

    public final boolean isByte1Bit5() {
        return ((this.data[1] & 0x20) != 0);
    }

    public final boolean isByte1Bit6() {
        return ((this.data[1] & 0x40) != 0);
    }

    public final boolean isByte2Bit0() {
        return ((this.data[2] & 0x01) != 0);
    }

    public final boolean isByte2Bit1() {
        return ((this.data[2] & 0x02) != 0);
    }

    public final boolean isByte2Bit2() {
        return ((this.data[2] & 0x04) != 0);
    }

    public final boolean isByte2Bit3() {
        return ((this.data[2] & 0x08) != 0);
    }

    public final boolean isByte2Bit4() {
        return ((this.data[2] & 0x10) != 0);
    }

    public final boolean isByte2Bit5() {
        return ((this.data[2] & 0x20) != 0);
    }

    public final boolean isByte2Bit6() {
        return ((this.data[2] & 0x40) != 0);
    }

    public final boolean isByte3Bit0() {
        return ((this.data[3] & 0x01) != 0);
    }

    public final boolean isByte3Bit1() {
        return ((this.data[3] & 0x02) != 0);
    }

    public final boolean isByte3Bit2() {
        return ((this.data[3] & 0x04) != 0);
    }

    /**
     * Takes the top five bits of byte 3 by masking with 0xF8 and shifting right by three, giving 0
     * to 31. For example, 0x5C masks to 0x58, which shifts to 11.
     */
    public final int getSpeedCode() {
        return (this.data[3] & 0xF8) >> 3;
    }

    /**
     * Returns the stored array itself, which is null for EMPTY.
     */
    public final byte[] getExtendedData() {
        return this.extendedData;
    }

    public final boolean isByte4Bit1() {
        return (this.data[4] & 0x2) != 0;
    }

    /**
     * Returns the internal array, so writing into it changes what equals and hashCode see.
     */
    public final byte[] getData() {
        return this.data;
    }

    // The flag bits under the names the drivers read them by.
    public final boolean isIdling() {
        return isByte1Bit0();
    }

    public final boolean isAccepting() {
        return isByte1Bit1();
    }

    public final boolean isEscrowed() {
        return isByte1Bit2();
    }

    public final boolean isStacking() {
        return isByte1Bit3();
    }

    public final boolean isStacked() {
        return isByte1Bit4();
    }

    public final boolean isReturning() {
        return isByte1Bit5();
    }

    public final boolean isReturned() {
        return isByte1Bit6();
    }

    public final boolean isCheated() {
        return isByte2Bit0();
    }

    public final boolean isRejected() {
        return isByte2Bit1();
    }

    public final boolean isJammed() {
        return isByte2Bit2();
    }

    public final boolean isStackerFull() {
        return isByte2Bit3();
    }

    public final boolean isCassetteAttached() {
        return isByte2Bit4();
    }

    public final boolean isPaused() {
        return isByte2Bit5();
    }

    public final boolean isCalibration() {
        return isByte2Bit6();
    }

    public final boolean isPowerUp() {
        return isByte3Bit0();
    }

    public final boolean isInvalidCommand() {
        return isByte3Bit1();
    }

    public final boolean isFailure() {
        return isByte3Bit2();
    }

    public final boolean isFlashDownload() {
        return isByte4Bit1();
    }

    /**
     * Reads the same five bits as getSpeedCode, under a second name.
     */
    public final int getBillCode() {
        return getSpeedCode();
    }

    @Override
    public final String toString() {
        // The status bytes and the extended bytes are joined with no separator between them.
        return "EbdsStatus{data=" + ByteUtils2.bytesToString(this.data) + "" + ByteUtils2.bytesToString(this.extendedData) + '}';
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The class is final, so this exact-class test behaves like instanceof once null has been
        // excluded.
        if (getClass() != obj.getClass()) {
            return false;
        }
        EbdsStatus other = (EbdsStatus) obj;

        if (this.data == other.data) {
            return true;
        }

        int length = this.data.length;
        if (other.data.length != length) {
            return false;
        }

        for (int i = 0; i < length; ++i) {
            // Byte 0 is compared only on its high nibble, so 0x21 and 0x2F count as equal here.
            // Bytes 1 to 6 must match exactly.
            if (i == 0) {
                if ((this.data[0] & 0xF0) != (other.data[0] & 0xF0)) {
                    return false;
                }
            } else if (this.data[i] != other.data[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Byte 0 counts without its low four bits, as in equals.
        byte[] key = this.data.clone();
        key[0] &= 0xF0;
        // Equal objects give equal hashes because both use the same masked key. The extended data
        // is left out here just as it is in equals.
        return 51 + Arrays.hashCode(key);
    }
}
