/*
 * Fee amount held as an integer in minor units, with an optional name and percent. The decimal
 * constructors scale by 10 to the power defaultFractionDigits and round, so 12.25 with 2 digits
 * gives 1225.
 */
package ru.torteza.input.model;

import java.io.Serializable;

public class FeeSum implements Serializable {

    static final long serialVersionUID = 2440727064982518595L;

    /**
     * Static and shared by all instances: a change affects only later constructor calls, for every
     * caller, and never fees already stored.
     */
    private static int defaultFractionDigits = 2;

    private int fee;
    private String feeName;
    private double feePercent;

    public FeeSum() {
    }

    public FeeSum(int fee, String feeName, double feePercent) {
        this.fee = fee;
        this.feeName = feeName;
        this.feePercent = feePercent;
    }

    public FeeSum(float ffee) {
        // Math.round returns a long, so a result beyond int range is cut by the cast; feeName
        // stays null and feePercent stays 0.
        fee = (int) Math.round(ffee * Math.pow(10, defaultFractionDigits));
    }

    public FeeSum(double ffee, String feeName, double feePercent) {
        fee = (int) Math.round(ffee * Math.pow(10, defaultFractionDigits));
        this.feeName = feeName;
        this.feePercent = feePercent;
    }

    public static int getDefaultFractionDigits() {
        return defaultFractionDigits;
    }

    public static void setDefaultFractionDigits(int defaultFractionDigits) {
        FeeSum.defaultFractionDigits = defaultFractionDigits;
    }

    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public String getFeeName() {
        return feeName;
    }

    public void setFeeName(String feeName) {
        this.feeName = feeName;
    }

    public double getFeePercent() {
        return feePercent;
    }

    public void setFeePercent(double feePercent) {
        this.feePercent = feePercent;
    }

    @Override
    public String toString() {
        return "FeeSum{" + "fee=" + fee + ", feeName=" + feeName + ", feePercent=" + feePercent + '}';
    }
}
