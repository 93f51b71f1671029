/*
 * Carries a computed commission amount as an int in minor units, together with the commission's
 * name and percent, all bound by JAXB as attributes. The scaling constructors turn a fractional
 * amount into that int using the shared, mutable defaultFractionDigits.
 */
package ru.torteza.service.comission;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Сумма с комиссией
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FeeSum")
public class FeeSum implements Serializable {

    static final long serialVersionUID = 2440727064982518595L;

    /**
     * Умалчиваемое количество знаков после запятой
     */
    public static int defaultFractionDigits = 2;
    /**
     * Комиссия
     */
    @XmlAttribute(name = "fee")
    private int fee;

    /**
     * Наименование комиссии
     */
    @XmlAttribute(name = "feeName")
    private String feeName;

    /**
     * Процент комиссии
     */
    @XmlAttribute(name = "feePercent")
    private double feePercent;


    public FeeSum(){}

	/**
	 * Takes a fee that is already in minor units and stores it unchanged.
	 */
	public FeeSum(int fee, String feeName, double feePercent) {
		this.fee = fee;
		this.feeName = feeName;
		this.feePercent = feePercent;
	}

	/**
	 * Multiplies by 10 to the power of defaultFractionDigits and rounds half up; for example, 1.5
	 * with 2 digits gives 150. The name stays null and the percent stays 0.
	 */
	public FeeSum(float ffee) {
        this.fee = (int) Math.round(ffee * Math.pow(10, defaultFractionDigits));
    }

    /**
     * Uses the same scaling for a double; for example, 0.125 becomes 12.5 and rounds to 13.
     */
    public FeeSum(double ffee, String feeName, double feePercent) {
        this.fee = (int) Math.round(ffee * Math.pow(10, defaultFractionDigits));
        this.feeName = feeName;
        this.feePercent = feePercent;
    }

    public static int getDefaultFractionDigits() {
        return defaultFractionDigits;
    }

    /**
     * Changes the scaling for every FeeSum built afterwards; fees already stored are not rescaled.
     */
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
