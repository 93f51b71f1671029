/*
 * JAXB reply to a hold: the session string, the HoldResult and the held sum, all as attributes of
 * HoldResponse.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.app.hold.HoldResult;

/**
 * Reply to a hold request: the result and the sum held.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HoldResponse")
public class HoldResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "session")
    private String session;

    /**
     * The result is written as an attribute value through HoldResult's own JAXB mapping.
     */
    @XmlAttribute(name = "result")
    private HoldResult result;

    /**
     * An Integer rather than an int, so a reply without holdedSum unmarshals to null instead of 0.
     * Callers that unbox it must check for null first.
     */
    @XmlAttribute(name = "holdedSum")
    private Integer holdedSum;

    public HoldResponse() {
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public HoldResult getResult() {
        return result;
    }

    public void setResult(HoldResult result) {
        this.result = result;
    }

    public Integer getHoldedSum() {
        return holdedSum;
    }

    public void setHoldedSum(Integer holdedSum) {
        this.holdedSum = holdedSum;
    }

    @Override
    public String toString() {
        return "HoldResponse{" + "session=" + session + ", result=" + result + ", holdedSum=" + holdedSum + '}';
    }
}
