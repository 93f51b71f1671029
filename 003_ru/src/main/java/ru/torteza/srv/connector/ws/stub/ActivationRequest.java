/*
 * Carries an activation request as a JAXB-bound object. The pin and number go out as XML
 * attributes, and the sum and maxSum go out as child elements. It is filled once, through the
 * four-argument constructor or by unmarshalling, and read through the getters.
 */
package ru.torteza.srv.connector.ws.stub;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "ActivationRequest")
public class ActivationRequest {

    @XmlAttribute (name = "pin")
    private String pin;

    @XmlAttribute (name = "number")
    private Integer activationNumber;

    @XmlElement (name = "sum")
    private Sum sum;

    @XmlElement (name = "maxSum")
    private Sum maxSum;

    public ActivationRequest() {
    }

    // Arguments run pin, sum, maxSum, activationNumber, which is not the field order. The two Sum
    // arguments are easy to swap by mistake.
    public ActivationRequest(String pin, Sum sum, Sum maxSum, Integer activationNumber) {
        super();
        this.pin = pin;
        this.sum = sum;
        this.maxSum = maxSum;
        this.activationNumber = activationNumber;
    }

    public String getPin() {
        return pin;
    }

    public Sum getSum() {
        return sum;
    }

    public Sum getMaxSum() {
        return maxSum;
    }

    @Override
    public String toString() {
        return new StringBuilder("Request[").append("pin:").append(pin).append(",").append("sum:").append(sum).append("]").toString();
    }

}
