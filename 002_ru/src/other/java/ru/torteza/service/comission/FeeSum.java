/*
 * Carries a fee as an integer in minor units, together with its name and percent, for JAXB and
 * Java serialization. The float and double constructors scale the amount by 10 to the power of the
 * shared defaultFractionDigits and round to the nearest integer. The int constructor and setFee
 * store the value unchanged.
 */
package ru.torteza.service.comission;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FeeSum")
public class FeeSum implements Serializable {

    static final long serialVersionUID = 2440727064982518595L;

    /**
     * Static and mutable, so a change affects every later float or double construction in all
     * threads; fees already built are not rescaled.
     */
    public static int defaultFractionDigits = 2;

    @XmlAttribute(name="fee")
    private int fee;
    @XmlAttribute(name="feeName")
    private String feeName;
    @XmlAttribute(name="feePercent")
    private double feePercent;

    public FeeSum() {}
    public FeeSum(int fee, String feeName, double feePercent) {
        this.fee = fee;
        this.feeName = feeName;
        this.feePercent = feePercent;
    }
    public FeeSum(float ffee) {
        fee = (int) Math.round(ffee*Math.pow(10,defaultFractionDigits));
    }
    public FeeSum(double ffee, String feeName, double feePercent) {
        // Example with 2 digits: 0.125 becomes 12.5, which Math.round turns into 13. The long
        // result is narrowed to int, so scaled values beyond the int range wrap.
        fee = (int) Math.round(ffee*Math.pow(10,defaultFractionDigits));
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
        return "FeeSum{" +
                "fee=" + fee +
                ", feeName=" + feeName +
                ", feePercent=" + feePercent +
                '}';
    }
}
