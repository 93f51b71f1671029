/*
 * Holds one tax rate received from the server: a numeric id, a code, a name and a rate. JAXB binds
 * all four as XML attributes straight from the fields. The class does no conversion or checking,
 * so the rate is kept exactly as the XML integer gives it.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A tax rate of the point as the server sends it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaxRate")
public class TaxRateStub implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Written as the attribute id and held as a short, so ids lie within -32768..32767; it is 0
     * when unset.
     */
    @XmlAttribute(name = "id")
    private short idTaxRate;

    /**
     * A null code, or the null name below, leaves its attribute out of the XML.
     */
    @XmlAttribute(name = "code")
    private String code;

    @XmlAttribute(name = "name")
    private String name;

    /**
     * The integer is stored and returned unchanged; nothing here scales or divides it.
     */
    @XmlAttribute(name = "rate")
    private int rate;

    public TaxRateStub() {
    }

    public short getIdTaxRate() {
        return idTaxRate;
    }

    public void setIdTaxRate(short idTaxRate) {
        this.idTaxRate = idTaxRate;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    @Override
    public String toString() {
        // Joins all four fields; a missing code or name prints as null.
        return "TaxRateStub{" + "idTaxRate=" + idTaxRate + ", code=" + code + ", name=" + name + ", rate=" + rate + '}';
    }
}
