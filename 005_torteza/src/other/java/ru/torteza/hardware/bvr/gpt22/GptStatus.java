/*
 * Decodes the three status bytes of a validator status reply into single-bit flags and keeps an
 * optional barcode as given. Byte 0 holds the stacked, returned and escrow bits and a 5-bit value
 * read as the bill type or the reject code. Byte 1 holds activity bits, and byte 2 holds inhibit
 * and fault bits.
 */
package ru.torteza.hardware.bvr.gpt22;

import java.util.Arrays;

import ru.torteza.io.utils.BU;

public class GptStatus {

    /**
     * Stored as passed, without a copy, so later changes to the caller's array show in this
     * status.
     */
    private final byte[] data;
    private final byte[] barcode;
    
    /**
     * Создаёт статус из 3 байт состояния и необязательных данных штрихкода.
     *
     * @param data массив из 3 байт, кодирующих состояние
     * @param barcode данные штрихкода, может быть null
     */
    public GptStatus(byte[] data, byte[] barcode) {
        if ((data==null) || (data.length!=3)) throw new IllegalArgumentException("data size must be 3 bytes");
        this.data=data;
        this.barcode=barcode;
    }

    public boolean isBillStacked() {
        return ((data[0] & 0x80) != 0);
    }

    public boolean isBillReturned() {
        return ((data[0] & 0x40) != 0);
    }

    public boolean isEscrow() {
        return ((data[0] & 0x20) != 0);
    }

    public boolean isCheat() {
        return ((data[1] & 0x80) != 0);
    }

    public boolean isPowerOn() {
        return ((data[1] & 0x40) != 0);
    }

    public boolean isInvalidEscrow() {
        return ((data[1] & 0x20) != 0);
    }

    public boolean isRejecting() {
        return ((data[1] & 0x10) != 0);
    }

    public boolean isStacking() {
        return ((data[1] & 0x08) != 0);
    }

    public boolean isReturning() {
        return ((data[1] & 0x04) != 0);
    }

    public boolean isAccepting() {
        return ((data[1] & 0x02) != 0);
    }

    /**
     * The idle bit counts only while the stacked bit is clear.
     */
    public boolean isIdle() {
        return ((data[1] & 0x01) != 0) && !isBillStacked();
    }

    public boolean isInhibit() {
        return ((data[2] & 0x80) != 0);
    }

    public boolean isDisabled() {
        return ((data[2] & 0x40) != 0);
    }

    public boolean isTimeOut() {
        return ((data[2] & 0x20) != 0);
    }

    public boolean isUpWithBill() {
        return ((data[2] & 0x10) != 0);
    }

    public boolean isStackerFull() {
        return ((data[2] & 0x08) != 0);
    }

    /**
     * Reads no bit and returns false every time.
     */
    public boolean isStackerOff() {
        return false;
    }

    public boolean isStackerJamm() {
        return ((data[2] & 0x02) != 0);
    }

    public boolean isBillJam() {
        return ((data[2] & 0x01) != 0);
    }

    public Integer getBillType() {
        // Low 5 bits of byte 0, only while the escrow or stacked bit is set: 0xA3 has the stacked
        // bit set and gives type 3.
        return (!isEscrow() && !isBillStacked()) ? null : (data[0] & 0x1f);
    }

    public Integer getRejectingCode() {
        // Reads the same 5 bits as getBillType, so when the rejecting bit and the escrow bit are
        // both set, both methods return the same number.
        return isRejecting() ? (data[0] & 0x1f) : null;
    }

    /**
     * Compares only the three status bytes, not the barcode, which matches hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GptStatus other = (GptStatus) obj;
        for (int i = 0; i < data.length; i++) {
            if (data[i] != other.data[i]) {
                return false;
            }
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
        return "GptStatus{"+"data=" + BU.toString(data)+", bar="+BU.toString(barcode) + '}';
    }
}
