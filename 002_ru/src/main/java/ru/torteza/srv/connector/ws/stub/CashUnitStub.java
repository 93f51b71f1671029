/*
 * Serializable JAXB value for a single cash unit, with its nominal Sum as an element and its id
 * and type as attributes. It is built from a domain CashUnit or from raw values, and only getters
 * are offered.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CashUnit")
public class CashUnitStub implements Serializable
{

    private static final long serialVersionUID = 6152107943119647224L;

    @XmlElement(name = "nominal")
    private Sum nominal;

    @XmlAttribute(name = "id")
    private int id;

    /**
     * The two-argument and no-argument constructors leave type at 3. An unmarshalled element that
     * has no type attribute also keeps 3.
     */
    @XmlAttribute(name = "type")
    private int type = 3;

    public CashUnitStub()
    {
    }

    public CashUnitStub(CashUnit cu)
    {
        this.id = cu.getId();
        this.type = cu.getType();
        this.nominal = cu.getNominal();
    }

    /**
     * type is not assigned here, so it stays at its default of 3.
     */
    public CashUnitStub(Sum nominal, int id)
    {
        this.nominal = nominal;
        this.id = id;
    }

    public CashUnitStub(Sum nominal, int id, int type)
    {
        this.nominal = nominal;
        this.id = id;
        this.type = type;
    }

    public int getId()
    {
        return this.id;
    }

    public Sum getNominal()
    {
        return nominal;
    }

    public int getType()
    {
        return type;
    }

}
