/*
 * Describes a card's state by pin, activation flag, activation number and sum, and can be
 * serialised by both Java and JAXB. An optional send timeout travels with it.
 */
package ru.torteza.srv.api.cbc;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CbcStatus")
public class CbcStatus implements Serializable{
    static final long serialVersionUID = 8135405031456748944L;
    @XmlAttribute(name = "pin")
    private String pin;
    @XmlAttribute(name = "activated")
    private boolean activated;
    /**
     * Boxed, so the no-arg constructor leaves it null. Both argument constructors box the given
     * int, so it is never null when built through them.
     */
    @XmlAttribute(name = "number")
    private Integer activationNumber;
    @XmlElement(name = "sum")
    private Sum sum;
    /**
     * No annotation, but field access binds it as a sendTimeout element. It stays null unless the
     * five-argument constructor or the setter sets it, and toString leaves it out.
     */
    private Long sendTimeout;

    public CbcStatus(){}

    public CbcStatus(String pin, boolean activated, Sum sum, int activationNumber) {
        this.pin = pin;
        this.activated = activated;
        this.sum = sum;
        this.activationNumber = activationNumber;
    }

    public CbcStatus(String pin, boolean activated, Sum sum, int activationNumber, long sendTimeout) {
        this(pin, activated, sum, activationNumber);
        this.sendTimeout = sendTimeout;
    }

    public boolean isActivated() {
        return activated;
    }

    public String getPin() {
        return pin;
    }

    public Sum getSum() {
        return sum;
    }

    public Long getSendTimeout() {
        return sendTimeout;
    }

    public void setSendTimeout(Long sendTimeout) {
        this.sendTimeout = sendTimeout;
    }
    
    public String toString(){
        return "CbcStatus[pin="+pin+",activated="+activated+",sum="+sum+']';
    }
}
