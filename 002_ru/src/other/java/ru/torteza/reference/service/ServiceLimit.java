/*
 * Holds the minimum and maximum payment sums for one payment schema of a service. In XML the
 * schema number is the attribute pschem and the bounds are the elements mins and maxs.
 */
package ru.torteza.reference.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

/**
 * Ограничения сумм платежей услуги.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceLimit", namespace = "http://soft-logic.ru")
public class ServiceLimit implements Serializable {

    private static final long serialVersionUID = -8074515814513222578L;

    /**
     * A missing pschem attribute leaves this at 0, the int default.
     */
    @XmlAttribute(name = "pschem")
    private int paymentSchema;

    /**
     * Null when the mins element is absent, and likewise maxSum when maxs is absent.
     */
    @XmlElement(name = "mins")
    private Sum minSum;

    @XmlElement(name = "maxs")
    private Sum maxSum;


    public int getPaymentSchema() {
        return paymentSchema;
    }

    public void setPaymentSchema(int paymentSchema) {
        this.paymentSchema = paymentSchema;
    }

    public Sum getMinSum() {
        return minSum;
    }

    public void setMinSum(Sum minSum) {
        this.minSum = minSum;
    }

    public Sum getMaxSum() {
        return maxSum;
    }

    public void setMaxSum(Sum maxSum) {
        this.maxSum = maxSum;
    }

    @Override
    public String toString() {
        // The schema number is printed without a label, for example "ServiceLimit[2,minSum=...,
        // maxSum=...]".
        return "ServiceLimit[" + paymentSchema + ",minSum=" + minSum + ", maxSum=" + maxSum + "]";
    }

}
