/*
 * Parses a fixed-layout reply into header, error, sensor and per-cassette fields, then passes the
 * same array to the command-specific parser T starting at offset 0x27. Getters return 0 or null
 * until initData has run. getSensorReg and getCassets return the internal arrays themselves, so
 * changes made by callers show here.
 */
package ru.torteza.hardware.device.cdm.f56.response;

import ru.torteza.hardware.device.cdm.f56.response.commandspecified.CommandResponse;
import ru.torteza.hardware.device.cdm.f56.response.data.CasseteData;
import ru.torteza.hardware.device.cdm.f56.response.data.ErrorReg;
import ru.torteza.io.util.ByteUtils;

public class ResponseBasic<T extends CommandResponse> {

    private int dh0;
    private int dh1;
    private int dh2;

    private int errorCode;
    private int errorAddr;
    private int v1;
    private int v2;

    private ErrorReg errorReg;
    private final byte[] sensorReg = new byte[6];
    private final CasseteData[] cassets = new CasseteData[4];
    private int pomLevel;

    private final T commandSpecifiedData;

    public ResponseBasic(T commandSpecifiedData){
        this.commandSpecifiedData = commandSpecifiedData;
    }

    /**
     * Offsets are fixed: 0-2 header, 3-4 error code, 5-6 error address, 7-8 v1 and v2, 9-11 error
     * register, 12-17 sensor bytes, 0x16 pomLevel, and 0x12 to 0x26 for the cassette tables. An
     * array shorter than 0x27 bytes fails with an exception partway through, leaving earlier
     * fields already set.
     */
    public void initData(byte[] data){
        dh0 = ByteUtils.toByte(data[0]);
        dh1 = ByteUtils.toByte(data[1]);
        dh2 = ByteUtils.toByte(data[2]);

        errorCode = ByteUtils.readUint16BE(data,3);
        errorAddr = ByteUtils.readUint16BE(data,5);
        v1 = ByteUtils.toByte(data[7]);
        v2 = ByteUtils.toByte(data[8]);

        // The 16-bit value read at offset 9 is shifted above byte 11, giving one 24-bit register.
        errorReg = new ErrorReg(ByteUtils.readUint16BE(data,9)<<8 | ByteUtils.toUnsigned(data[11]));

        System.arraycopy(data, 12, sensorReg, 0, sensorReg.length);

        pomLevel = ByteUtils.toByte(data[0x16]);

        int casRegPos = 0x12;  // one byte per cassette, 0x12..0x15
        int lenMaxPos = 0x17;  // max/min lengths interleaved, two bytes per cassette
        int lenMinPos = 0x18;
        int thickPos = 0x1f;   // one byte per cassette
        int statChangesPos = 0x23;  // one byte per cassette
        // For example, cassette 1 takes its bytes from 0x13, 0x1A (min), 0x19 (max), 0x20 and
        // 0x24.
        for(int i =0;i<cassets.length;i++){
            cassets[i] = new CasseteData(
                ByteUtils.toByte(data[i+casRegPos]),
                ByteUtils.toByte(data[i*2+lenMinPos]),
                ByteUtils.toByte(data[i*2+lenMaxPos]),
                ByteUtils.toByte(data[i+thickPos]),
                ByteUtils.toByte(data[i+statChangesPos])
            );
        }

        commandSpecifiedData.init(data,0x27);
    }

    public int getDh0() {
        return dh0;
    }

    public int getDh1() {
        return dh1;
    }

    public int getDh2() {
        return dh2;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getErrorAddr() {
        return errorAddr;
    }

    public int getV1() {
        return v1;
    }

    public int getV2() {
        return v2;
    }

    public ErrorReg getErrorReg() {
        return errorReg;
    }

    public byte[] getSensorReg() {
        return sensorReg;
    }

    public CasseteData[] getCassets() {
        return cassets;
    }

    public int getPomLevel() {
        return pomLevel;
    }

    public T getCommandSpecifiedData() {
        return commandSpecifiedData;
    }

    @Override
    public String toString() {
        return "ResponseBasic{" +
            "dh0=" + String.format("%02x",dh0) +
            ", dh1=" + String.format("%02x",dh1) +
            ", dh2=" + String.format("%02x",dh2) +
            ", errorCode=" + String.format("%04x",errorCode) +
            ", errorAddr=" + String.format("%04x",errorAddr) +
            ", v1=" + v1 +
            ", v2=" + v2 +
            ", errorReg=" + errorReg +
            ", sensorReg=" + ByteUtils.bytesToHexSpaced(sensorReg) +
            ", pomLevel=" + pomLevel
            + '}';
    }
}
