/*
 * Decodes a three-byte acceptor status into named flags, one bit per flag. Byte 0 holds event bits
 * in its top three bits and a shared 5-bit code in its low bits. Byte 1 holds activity states and
 * byte 2 holds faults and modes. The barcode is kept only for toString. Equality and hashing use
 * the status bytes alone, which is what Driver relies on to detect changes.
 */
package ru.torteza.hardware.bvr.gpt22;

import java.util.Arrays;

import ru.torteza.io.ByteUtil;

class GptStatus {



    private final byte[] data; // Данные статуса
    private final byte[] barcode;

    GptStatus(byte[] data, byte[] barcode) {
        // Anything other than exactly three bytes, including null, is rejected, so the index reads
        // below cannot go out of range.
        if (data == null || data.length != 3)
            throw new IllegalArgumentException("data size must be 3 bytes");
        this.data = data;
        this.barcode = barcode;
    }

    boolean isBillStacked() { // Купюра уложена в стекер
        return (data[0] & (1 << 7)) != 0;
    }

    boolean isBillReturned() {  // Купюра возвращена
        return (data[0] & (1 << 6)) != 0;
    }

    boolean isEscrow() { // Купюра на ескроу́
        return (data[0] & (1 << 5)) != 0;
    }

    boolean isCheat() {
        return (data[1] & (1 << 7)) != 0;
    }

    boolean isPowerOn() {
        return (data[1] & (1 << 6)) != 0;
    }

    boolean isInvalidEscrow() {
        return (data[1] & (1 << 5)) != 0;
    }

    boolean isRejecting() {
        return (data[1] & (1 << 4)) != 0;
    }

    boolean isStacking() {
        return (data[1] & (1 << 3)) != 0;
    }

    boolean isReturning() {
        return (data[1] & (1 << 2)) != 0;
    }

    boolean isAccepting() {
        return (data[1] & (1 << 1)) != 0;
    }

    boolean isIdle() {
        // Idle needs bit 0 of byte 1 and a clear stacked bit, so a status that reports both counts
        // as not idle.
        return (data[1] & 1) != 0 && !isBillStacked();
    }

    boolean isInhibit() {
        return (data[2] & (1 << 7)) != 0;
    }

    boolean isDisabled() {
        return (data[2] & (1 << 6)) != 0;
    }

    boolean isTimeOut() {
        return (data[2] & (1 << 5)) != 0;
    }

    boolean isUpWithBill() {
        return (data[2] & (1 << 4)) != 0;
    }

    boolean isStackerFull() {
        return (data[2] & (1 << 3)) != 0;
    }

    boolean isStackerOff() {
        return false;
    }

    boolean isStackerJamm() {
        return (data[2] & (1 << 1)) != 0;
    }

    boolean isBillJam() {
        return (data[2] & 1) != 0;
    }

    Integer getBillType() {
        // The low five bits of byte 0 serve as the bill type here and as the reject code in
        // getRejectingCode. For example, 0x83 means stacked with type 3. Otherwise null is
        // returned.
        return (isEscrow() || isBillStacked()) ? data[0] & 0x1F : null;
    }

    Integer getRejectingCode() {
        return isRejecting() ? data[0] & 0x1F : null;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only the data bytes, ignoring barcode, which keeps it consistent with hashCode.
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final GptStatus other = (GptStatus) obj;
        for (int i = 0; i < data.length; i++) {
            if (data[i] != other.data[i])
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 89 * hash + Arrays.hashCode(this.data);
        return hash;
    }

    @Override
    public String toString() {
        return "GptStatus{data=" + ByteUtil.toString(data) + ", bar=" + ByteUtil.toString(barcode) + '}';
    }

}
