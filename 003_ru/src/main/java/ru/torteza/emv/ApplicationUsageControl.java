/*
 * Reads the usage rights of a card application from the two bytes of Application Usage Control,
 * one bit per getter. The first byte says for which transactions and terminals the application is
 * valid, and the second whether domestic or international cashback is allowed.
 */
package ru.torteza.emv;

/**
 * Application Usage Control (tag 9F07, 2 bytes), EMV Book 3 annex C2.
 */
public class ApplicationUsageControl {

    private final byte[] auc;

    public ApplicationUsageControl(byte[] auc) {
        // Arrays shorter than 2 bytes are refused; longer ones are accepted, and only their first
        // two bytes are read.
        if (auc == null || auc.length < 2) {
            throw new IllegalArgumentException("Application Usage Control must be 2 bytes");
        }
        // The copy keeps later changes to the caller's array from altering the results.
        this.auc = auc.clone();
    }

    public boolean validForDomesticCashTransactions() {
        // For example, a first byte of 0xC0 gives true for domestic and international cash and
        // false for every other check on that byte.
        return (auc[0] & 0x80) != 0;
    }

    public boolean validForInternationalCashTransactions() {
        return (auc[0] & 0x40) != 0;
    }

    public boolean validForDomesticGoods() {
        return (auc[0] & 0x20) != 0;
    }

    public boolean validForInternationalGoods() {
        return (auc[0] & 0x10) != 0;
    }

    public boolean validForDomesticServices() {
        return (auc[0] & 0x08) != 0;
    }

    public boolean validForInternationalServices() {
        return (auc[0] & 0x04) != 0;
    }

    public boolean validAtATMs() {
        return (auc[0] & 0x02) != 0;
    }

    public boolean validAtTerminalsOtherThanATMs() {
        return (auc[0] & 0x01) != 0;
    }

    public boolean domesticCashbackAllowed() {
        return (auc[1] & 0x80) != 0;
    }

    public boolean internationalCashbackAllowed() {
        return (auc[1] & 0x40) != 0;
    }
}
