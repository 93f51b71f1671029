/*
 * Builds the two TSI bytes the same way the TVR is built: each setter ORs one bit of byte 0 in or
 * clears it through set, and getBytes returns a copy. No setter here touches byte 1, so it stays
 * zero.
 */
package ru.torteza.emv;

/**
 * Transaction Status Information (tag 9B, 2 bytes), EMV Book 3 annex C6.
 */
public class TransactionStatusInformation {

    /**
     * Starts all zero, meaning no step is marked as performed.
     */
    private final byte[] tsi = new byte[2];

    private void set(int index, int mask, boolean on) {
        if (on) {
            tsi[index] |= mask;
        } else {
            tsi[index] &= ~mask;
        }
    }

    public void setOfflineDataAuthenticationWasPerformed(boolean v) {
        set(0, 0x80, v);
    }

    public void setCardholderVerificationWasPerformed(boolean v) {
        set(0, 0x40, v);
    }

    public void setCardRiskManagementWasPerformed(boolean v) {
        set(0, 0x20, v);
    }

    public void setIssuerAuthenticationWasPerformed(boolean v) {
        set(0, 0x10, v);
    }

    public void setTerminalRiskManagementWasPerformed(boolean v) {
        set(0, 0x08, v);
    }

    public void setScriptProcessingWasPerformed(boolean v) {
        set(0, 0x04, v);
    }

    public byte[] getBytes() {
        return tsi.clone();
    }
}
