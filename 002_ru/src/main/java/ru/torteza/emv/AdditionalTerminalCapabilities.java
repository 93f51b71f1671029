/*
 * Wraps a five-byte capability array and reads single flags from it by bit masks, all within its
 * first two bytes.
 */
package ru.torteza.emv;

public class AdditionalTerminalCapabilities {


    private byte[] cap;

    public AdditionalTerminalCapabilities(byte[] cap) {
        if (cap==null || cap.length!=5) {
            throw new IllegalArgumentException("Capabilities size size must be 5 bytes");
        }
        // The array is kept by reference and getCapabilities returns that same array, so any
        // outside write to it changes what the flag methods report.
        this.cap = cap;
    }

    public boolean isCashCap() {
        // Byte 0 flags run from the top bit down: cap[0] = 0xC0 makes isCashCap and isGoodsCap
        // true and the other byte-0 flags false.
        return (cap[0]& 0x80)!=0;
    }

    public boolean isGoodsCap() {
        return (cap[0]& 0x40)!=0;
    }

    public boolean isServicesCap() {
        return (cap[0]& 0x20)!=0;
    }

    public boolean isCashbackCap() {
        return (cap[0]& 0x10)!=0;
    }

    public boolean isInquiryCap() {
        return (cap[0]& 0x08)!=0;
    }

    public boolean isTransferCap() {
        return (cap[0]& 0x04)!=0;
    }
    public boolean isPaymentCap() {
        return (cap[0]& 0x02)!=0;
    }

    public boolean isAdministrativeCap() {
        return (cap[0]& 0x01)!=0;
    }
    public boolean isCashDepositCap() {
        return (cap[1]& 0x80)!=0;
    }

    public byte[] getCapabilities() {
        return cap;
    }

}
