/*
 * Builds the five TVR bytes by setting and clearing single bits. Each named setter passes a fixed
 * byte index (0 to 4) and a bit mask to set, which either ORs the mask in or ANDs its complement
 * out, so the other bits of that byte stay as they were. The array starts all zero, and
 * toByteArray returns a copy, so later setter calls do not change arrays already handed out.
 */
package ru.torteza.emv;

/**
 * Terminal Verification Results (tag 95, 5 bytes), EMV Book 3 annex C5.
 */
public class TerminalVerificationResults {

    /**
     * The length is fixed at 5, and indices 0..4 stand for TVR bytes 1..5 as the section markers
     * below show.
     */
    private final byte[] tvr = new byte[5];

    /**
     * For example, with tvr[3] = 0x90, set(3, 0x80, false) gives 0x90 & ~0x80 = 0x10, and then
     * set(3, 0x40, true) gives 0x50. The compound assignments narrow the int result back to byte
     * implicitly.
     */
    private void set(int index, int mask, boolean on) {
        if (on) {
            tvr[index] |= mask;
        } else {
            tvr[index] &= ~mask;
        }
    }

    /**
     * A copy is returned, so the caller can change it without touching this object's bits.
     */
    public byte[] toByteArray() {
        return tvr.clone();
    }

    // byte 1
    public void setOfflineDataAuthenticationWasNotPerformed(boolean v) {
        set(0, 0x80, v);
    }

    public void setSDAFailed(boolean v) {
        set(0, 0x40, v);
    }

    public void setICCDataMissing(boolean v) {
        set(0, 0x20, v);
    }

    public void setCardAppearsOnTerminalExceptionFile(boolean v) {
        set(0, 0x10, v);
    }

    public void setDDAFailed(boolean v) {
        set(0, 0x08, v);
    }

    public void setCDAFailed(boolean v) {
        set(0, 0x04, v);
    }

    // byte 2
    public void setExpiredApplication(boolean v) {
        set(1, 0x40, v);
    }

    public void setApplicationNotYetEffective(boolean v) {
        set(1, 0x20, v);
    }

    public void setRequestedServiceNotAllowedForCardProduct(boolean v) {
        set(1, 0x10, v);
    }

    public void setNewCard(boolean v) {
        set(1, 0x08, v);
    }

    // byte 3
    public void setCardholderVerificationWasNotSuccessful(boolean v) {
        set(2, 0x80, v);
    }

    public void setUnrecognisedCVM(boolean v) {
        set(2, 0x40, v);
    }

    public void setPinTryLimitExceeded(boolean v) {
        set(2, 0x20, v);
    }

    public void setPinEntryRequiredAndPINPadNotPresentOrNotWorking(boolean v) {
        set(2, 0x10, v);
    }

    public void setPinEntryRequired_PINPadPresent_ButPINWasNotEntered(boolean v) {
        set(2, 0x08, v);
    }

    public void setOnlinePINEntered(boolean v) {
        set(2, 0x04, v);
    }

    // byte 4
    public void setTransactionExceedsFloorLimit(boolean v) {
        set(3, 0x80, v);
    }

    public void setLowerConsecutiveOfflineLimitExceeded(boolean v) {
        set(3, 0x40, v);
    }

    public void setUpperConsecutiveOfflineLimitExceeded(boolean v) {
        set(3, 0x20, v);
    }

    public void setTransactionSelectedRandomlyForOnlineProcessing(boolean v) {
        set(3, 0x10, v);
    }

    // byte 5
    public void setDefaultTDOLused(boolean v) {
        set(4, 0x80, v);
    }

    public void setIssuerAuthenticationFailed(boolean v) {
        set(4, 0x40, v);
    }

    public void setScriptProcessingFailedBeforeFinal_GENERATE_AC(boolean v) {
        set(4, 0x20, v);
    }

    public void setScriptProcessingFailedAfterFinal_GENERATE_AC(boolean v) {
        set(4, 0x10, v);
    }
}
