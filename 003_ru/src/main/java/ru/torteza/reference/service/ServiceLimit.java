/*
 * Describes the minimum and maximum sums allowed for one payment schema, bound to XML by JAXB
 * through its fields in its own namespace. The schema number travels as the pschem attribute, and
 * the two Sum values travel as the mins and maxs elements. All three can be changed through
 * setters.
 */
package ru.torteza.reference.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="ServiceLimit", namespace = "http://soft-logic.ru")
public class ServiceLimit implements Serializable{
    private static final long serialVersionUID = -8074515814513222578L;
    
    @XmlAttribute(name="pschem")
    private int paymentSchema;
    @XmlElement(name="mins")
    private Sum minSum;
    @XmlElement(name="maxs")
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
	// A Sum that is absent prints as null.
	return "ServiceLimit[" + paymentSchema + ",minSum=" + minSum + ", maxSum=" + maxSum + "]";
    }
    
}
