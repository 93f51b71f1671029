/*
 * JAXB type CashBackCard describing one cashback card: its nominal sum as a child element, and its
 * id and reference as attributes.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

/**
 * A cashback card in a keeper: nominal, id and reference.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CashBackCard")
public class CashBackCardStub implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The nominal is marshalled as a nested nominal element; a null nominal leaves that element
     * out.
     */
    @XmlElement(name = "nominal")
    private Sum nominal;

    /**
     * Primitive int attributes are always written, so an unset id or ref goes out as 0.
     */
    @XmlAttribute(name = "id")
    private int id;

    @XmlAttribute(name = "ref")
    private int ref;

    public CashBackCardStub() {
    }

    /**
     * Convenience constructor that sets all three fields; JAXB itself uses the no-argument
     * constructor.
     */
    public CashBackCardStub(Sum nominal, int id, int ref) {
        this.nominal = nominal;
        this.id = id;
        this.ref = ref;
    }

    public Sum getNominal() {
        return nominal;
    }

    public void setNominal(Sum nominal) {
        this.nominal = nominal;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRef() {
        return ref;
    }

    public void setRef(int ref) {
        this.ref = ref;
    }

    @Override
    public String toString() {
        return "CashBackCardStub{" + "nominal=" + nominal + ", id=" + id + ", ref=" + ref + '}';
    }
}
