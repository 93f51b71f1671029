package ru.torteza.emv;

/**
 * Terminal Capabilities (tag 9F33, 3 bytes): card input (byte 1: 0x80 manual, 0x40 magnetic
 * stripe, 0x20 chip), cardholder verification (byte 2: 0x80 plaintext PIN, 0x40 enciphered PIN
 * online, 0x20 signature, 0x10 enciphered PIN offline, 0x08 no CVM) and security (byte 3: 0x80
 * SDA, 0x40 DDA, 0x20 card capture, 0x08 CDA).
 */
public class TerminalCapabilities {

    private final byte[] cap;

    /**
     * Requires exactly 3 bytes; the array is kept as given.
     */
    public TerminalCapabilities(byte[] cap) {
        if (cap == null || cap.length != 3) {
            throw new IllegalArgumentException("Capabilities size must be 3 bytes");
        }
        this.cap = cap;
    }

    public byte[] getCapabilities() {
        return cap;
    }

    public boolean isPlaintextPIN() {
        return (cap[1] & 0x80) != 0;
    }

    public boolean isOnlineEncipheredPIN() {
        return (cap[1] & 0x40) != 0;
    }

    public boolean isSignature() {
        return (cap[1] & 0x20) != 0;
    }

    public boolean isOfflineEncipheredPIN() {
        return (cap[1] & 0x10) != 0;
    }

    public boolean isNoCVM() {
        return (cap[1] & 0x08) != 0;
    }

    public boolean isSDASupported() {
        return (cap[2] & 0x80) != 0;
    }

    public boolean isDDASupported() {
        return (cap[2] & 0x40) != 0;
    }

    public boolean isCDASupported() {
        return (cap[2] & 0x08) != 0;
    }

    /**
     * Any of SDA, DDA or CDA.
     */
    public boolean isOfflineAuthSupported() {
        return isSDASupported() || isDDASupported() || isCDASupported();
    }

    @Override
    public String toString() {
        return String.format("TerminalCapabilities{%02X %02X %02X}", cap[0], cap[1], cap[2]);
    }
}
