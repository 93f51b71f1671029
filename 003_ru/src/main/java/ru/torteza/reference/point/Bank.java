/*
 * JAXB bean naming the bank by its numeric id and its name, both bound to XML attributes by field,
 * and serializable with Java serialization.
 */
package ru.torteza.reference.point;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The bank that collects the terminal's cash.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Bank")
public class Bank implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Falls back to 0 when the id attribute is absent, while name becomes null.
     */
    @XmlAttribute(name = "id")
    private int id;

    @XmlAttribute(name = "name")
    private String name;

    public Bank() {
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
        return "Bank{" + "id=" + id + ", name=" + name + '}';
    }
}
