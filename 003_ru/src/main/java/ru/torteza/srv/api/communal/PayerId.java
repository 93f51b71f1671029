/*
 * Carries a payer's id and address as the XML attributes "id" and "address", bound by JAXB through
 * its fields; JAXB uses the no-argument constructor, and toString prints both.
 */
package ru.torteza.srv.api.communal;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A payer found by the communal search: its id and address.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PayerId")
public class PayerId implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A String, not a number, so leading zeros and letters are kept as sent.
     */
    @XmlAttribute(name = "id")
    private String id;

    @XmlAttribute(name = "address")
    private String address;

    public PayerId() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return "PayerId{" + "id=" + id + ", address=" + address + '}';
    }
}
