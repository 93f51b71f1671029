/*
 * JAXB bean holding one dealer contact as two free-form strings bound to the type and value
 * attributes; no kind is checked or enforced.
 */
package ru.torteza.reference.point;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A support contact of the dealer: its kind (phone, mail ...) and value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Contact")
public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Any string the reference gives is accepted here; a missing attribute leaves it null, and the
     * same holds for value.
     */
    @XmlAttribute(name = "type")
    private String type;

    @XmlAttribute(name = "value")
    private String value;

    public Contact() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Contact{" + "type=" + type + ", value=" + value + '}';
    }
}
