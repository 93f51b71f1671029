/*
 * Decodes one byte by masks: the top two bits give the cryptogram type, bit 0x08 the advice flag,
 * and the low three bits a reason code.
 */
package ru.torteza.emv;

public class CryptogramInformationData {

    private final byte cidByte;

    public CryptogramInformationData(byte cid) {
        this.cidByte = cid;
    }

    public CardACType getAcType() {
        // The mask is applied after the byte is widened to int, which drops the sign extension:
        // (byte) 0x8A is -118, yet -118 & 0xC0 is 0x80, so the result is ARQC. The remaining
        // pattern, 0xC0, falls to default.
        switch (cidByte & 0xC0) {
            case 0x00:
                return CardACType.AAC;
            case 0x40:
                return CardACType.TC;
            case 0x80:
                return CardACType.ARQC;
            default:
                return CardACType.AAR;
        }
    }
    public boolean isAdviceRequired() {
        return (cidByte & 0x08) != 0;
    }


    public String getTEXT() {
        switch (cidByte & 0xC0) {
            case 0x00:
                return "AAC";
            case 0x40:
                return "TC";
            case 0x80:
                return "ARQC";
            default:
                // Where getAcType returns AAR for 0xC0, this returns the text RFU.
                return "RFU";
        }
    }

    public ReasonAAC getReason() {
        // Codes 0 to 3 each have their own value, while 4 to 7 all map to FutureReserved; with
        // 0x8A the code is 2, giving PinTryLimitExceeded.
        switch (cidByte & 0x07) {
            case 0x00:
                return ReasonAAC.Unknown;
            case 0x01:
                return ReasonAAC.ServiceNotAllowed;
            case 0x02:
                return ReasonAAC.PinTryLimitExceeded;
            case 0x03:
                return ReasonAAC.IssuerAuthFailed;
            default:
                return ReasonAAC.FutureReserved;
        }
    }


    public byte[] getBytes() {
        return new byte[]{cidByte};
    }

    public enum ReasonAAC {Unknown, ServiceNotAllowed, PinTryLimitExceeded, IssuerAuthFailed, FutureReserved}

}
