/*
 * Carries a pre-buy check's answer as two XML attributes, a numeric result and a text message,
 * bound by JAXB straight from the fields. No result codes are defined or checked in this class.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Reply to a pre-buy check: the result code and a message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PreBuyResult")
public class PreBuyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * As a primitive, the result is always written and reads 0 when never set, so a missing
     * attribute cannot be told apart from a code of 0.
     */
    @XmlAttribute(name = "result")
    private int result;

    /**
     * A null message leaves the attribute out of the XML.
     */
    @XmlAttribute(name = "message")
    private String message;

    public PreBuyResult() {
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "PreBuyResult{" + "result=" + result + ", message=" + message + '}';
    }
}
