/*
 * Fiscal parameters of an item, mapped field by field to the XML attributes vat and idTaxRate,
 * with plain getters and setters.
 */
package ru.torteza.reference.fiscal;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Параметры фискализации
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name ="taxParams")
public class TaxParams implements Serializable
{
    private static final long serialVersionUID = -8202081919566277277L;

    // Облагается НДС
    @XmlAttribute(name = "vat")
    private boolean vat;

    // Ид ставки налога
    @XmlAttribute(name = "idTaxRate")
    private Short idTaxRate;

    public boolean isVat()
    {
        return vat;
    }

    public void setVat(boolean vat)
    {
        this.vat = vat;
    }

    /**
     * Boxed, so it is null when the idTaxRate attribute is absent, whereas a missing vat attribute
     * leaves isVat false.
     */
    public Short getIdTaxRate()
    {
        return idTaxRate;
    }

    public void setIdTaxRate(Short idTaxRate)
    {
        this.idTaxRate = idTaxRate;
    }

    @Override
    public String toString()
    {
        return "TaxParams{" + "vat=" + vat + ", idTaxRate=" + idTaxRate + '}';
    }

}
