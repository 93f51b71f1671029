/*
 * Asks for the payers that match the given form values, bound by JAXB as the XML type
 * getPayerRequest, which differs from the class name. The form travels as a child element and the
 * s value as an attribute.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of the payers matching the form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPayerRequest")
public class PayerRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * JAXB writes the map as key and value entries inside one form element; a null map writes
     * nothing.
     */
    @XmlElement(name = "form")
    private Map<String, String> form;

    /**
     * As a primitive, this attribute is always written and is 0 when never set.
     */
    @XmlAttribute(name = "s")
    private int s;

    public PayerRequest() {
    }

    public Map<String, String> getForm() {
        return form;
    }

    public void setForm(Map<String, String> form) {
        this.form = form;
    }

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }

    @Override
    public String toString() {
        // Prints the map through its own toString, which shows null for a missing map.
        return "PayerRequest{" + "form=" + form + ", s=" + s + '}';
    }
}
