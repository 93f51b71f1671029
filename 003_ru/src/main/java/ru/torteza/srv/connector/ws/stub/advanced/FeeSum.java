/*
 * A fee carried as three XML attributes, which JAXB binds on the fields: an integer amount, a name
 * and a percent.
 */
package ru.torteza.srv.connector.ws.stub.advanced;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A fee of a server answer: its sum, name and percent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "advFeeSum")
public class FeeSum implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive int, so an absent attribute reads as 0, not null.
     */
    @XmlAttribute(name = "fee")
    private int fee;

    @XmlAttribute(name = "feeName")
    private String feeName;

    /**
     * A double, so the percent may be fractional; an absent attribute reads as 0.0.
     */
    @XmlAttribute(name = "feePercent")
    private double feePercent;

    /**
     * JAXB needs this no-argument constructor to create the object.
     */
    public FeeSum() {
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
