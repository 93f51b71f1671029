/*
 * JAXB type FiscalDepartment holding a department's number, name and tax rate id as attributes. It
 * is filled from the server's XML through the no-argument constructor and field access.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A fiscal department of the point as the server sends it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FiscalDepartment")
public class FiscalDepartmentStub implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A short number that reads as 0 when the attribute is missing.
     */
    @XmlAttribute(name = "num")
    private short num;

    /**
     * A null name leaves the attribute out.
     */
    @XmlAttribute(name = "name")
    private String name;

    /**
     * Only the id of the tax rate is held here; the rate itself is not part of this type.
     */
    @XmlAttribute(name = "idTaxRate")
    private short idTaxRate;

    public FiscalDepartmentStub() {
    }

    public short getNum() {
        return num;
    }

    public void setNum(short num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public short getIdTaxRate() {
        return idTaxRate;
    }

    public void setIdTaxRate(short idTaxRate) {
        this.idTaxRate = idTaxRate;
    }

    @Override
    public String toString() {
        return "FiscalDepartmentStub{" + "num=" + num + ", name=" + name + ", idTaxRate=" + idTaxRate + '}';
    }
}
