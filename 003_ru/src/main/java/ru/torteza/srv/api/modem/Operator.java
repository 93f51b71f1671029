/*
 * Holds a GSM operator's numeric id and name as the XML attributes "id" and "name". JAXB fills it
 * through the no-argument constructor and fields, while the two-argument constructor builds one
 * directly.
 */
package ru.torteza.srv.api.modem;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The GSM operator of the modem.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Operator")
public class Operator implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive int, so an absent id attribute reads as 0.
     */
    @XmlAttribute(name = "id")
    private int id;

    @XmlAttribute(name = "name")
    private String name;

    public Operator() {
    }

    public Operator(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Operator{" + "id=" + id + ", name=" + name + '}';
    }
}
