/*
 * Holds four terminal risk management values for one AID as plain mutable fields with getters and
 * setters. Nothing here checks the values, so any long or int is accepted, negatives included. A
 * new instance has all four values at zero until the setters are called.
 */
package ru.torteza.emv;

/**
 * Terminal risk management settings of one AID: floor limit, and the threshold and percentages of
 * random selection for online processing.
 */
public class TRMProperties {

    private long terminalFloorLimit;
    private long thresholdValue;
    /**
     * Both percentages are plain ints, and no code here keeps them within 0..100 or keeps the
     * target at or below the maximum.
     */
    private int targetPercentage;
    private int maximumTargetPercentage;

    public long getTerminalFloorLimit() {
        return terminalFloorLimit;
    }

    public void setTerminalFloorLimit(long terminalFloorLimit) {
        this.terminalFloorLimit = terminalFloorLimit;
    }

    public long getThresholdValue() {
        return thresholdValue;
    }

    public void setThresholdValue(long thresholdValue) {
        this.thresholdValue = thresholdValue;
    }

    public int getTargetPercentage() {
        return targetPercentage;
    }

    public void setTargetPercentage(int targetPercentage) {
        this.targetPercentage = targetPercentage;
    }

    public int getMaximumTargetPercentage() {
        return maximumTargetPercentage;
    }

    public void setMaximumTargetPercentage(int maximumTargetPercentage) {
        this.maximumTargetPercentage = maximumTargetPercentage;
    }
}
