package ru.torteza.emv;

/**
 * Application Interchange Profile (tag 82, 2 bytes): what the card application supports, in the
 * bits of its first byte (0x40 SDA, 0x20 DDA, 0x10 cardholder verification, 0x08 terminal risk
 * management, 0x04 issuer authentication, 0x01 CDA).
 */
public class ApplicationInterchangeProfile {

    private final byte[] aip;

    /**
     * Requires exactly 2 bytes; the array is kept as given.
     */
    public ApplicationInterchangeProfile(byte[] aip) {
        if (aip == null || aip.length != 2) {
            throw new IllegalArgumentException("AIP size must be 2 bytes");
        }
        this.aip = aip;
    }

    public byte[] getBytes() {
        return aip;
    }

    public boolean isSDASupported() {
        return (aip[0] & 0x40) != 0;
    }

    public boolean isDDASupported() {
        return (aip[0] & 0x20) != 0;
    }

    public boolean isCardholderVerificationSupported() {
        return (aip[0] & 0x10) != 0;
    }

    public boolean isIssuerAuthenticationIsSupported() {
        return (aip[0] & 0x04) != 0;
    }

    public boolean isCDASupported() {
        return (aip[0] & 0x01) != 0;
    }

    /**
     * Any of SDA, DDA or CDA.
     */
    public boolean isOfflineAuthSupported() {
        return isSDASupported() || isDDASupported() || isCDASupported();
    }

    @Override
    public String toString() {
        return String.format("AIP{%02X %02X}", aip[0], aip[1]);
    }
}
