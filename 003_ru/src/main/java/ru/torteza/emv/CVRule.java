package ru.torteza.emv;

/**
 * One Cardholder Verification Rule of a CVM list (EMV Book 3 annex C3): the method byte (bits
 * 6-1 the method, bit 7 set when the next rule applies if this one fails) and the condition code.
 * Amounts X and Y come from the list.
 */
public class CVRule {

    private final byte firstByte;
    private final byte conditionCode;
    private final long amountFieldX;
    private final long secondAmountFieldY;

    public CVRule(byte firstByte, byte conditionCode, long amountFieldX, long secondAmountFieldY) {
        this.firstByte = firstByte;
        this.conditionCode = conditionCode;
        this.amountFieldX = amountFieldX;
        this.secondAmountFieldY = secondAmountFieldY;
    }

    public byte getFirstByte() {
        return firstByte;
    }

    public int getMethod() {
        return firstByte & 0x3F;
    }

    public byte getConditionCode() {
        return conditionCode;
    }

    public long getAmountFieldX() {
        return amountFieldX;
    }

    public long getSecondAmountFieldY() {
        return secondAmountFieldY;
    }

    /**
     * Bit 7 clear: when this CVM fails, cardholder verification fails.
     */
    public boolean failCardholderVerificationIfThisCVMIsUnsuccessful() {
        return (firstByte & 0x40) == 0;
    }

    public boolean failCVMProcessing() {
        return getMethod() == 0x00;
    }

    public boolean plaintextPINVerificationPerformedByICC() {
        return getMethod() == 0x01;
    }

    public boolean encipheredPINVerifiedOnline() {
        return getMethod() == 0x02;
    }

    public boolean plaintextPINVerificationPerformedByICCAndSignature_paper_() {
        return getMethod() == 0x03;
    }

    public boolean encipheredPINVerificationPerformedByICC() {
        return getMethod() == 0x04;
    }

    public boolean encipheredPINVerificationPerformedByICCAndSignature_paper_() {
        return getMethod() == 0x05;
    }

    @Override
    public String toString() {
        return String.format("CVRule[method=%02X, condition=%02X, applyNextIfFails=%b, X=%d, Y=%d]",
                getMethod(), conditionCode & 0xFF, !failCardholderVerificationIfThisCVMIsUnsuccessful(),
                amountFieldX, secondAmountFieldY);
    }
}
