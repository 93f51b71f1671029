/*
 * JAXB-mapped tax parameters with a VAT flag and an optional tax rate id, both read from and
 * written to attributes of the taxParams XML type.
 */
package ru.torteza.reference.fiscal;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "taxParams")
public class TaxParams implements Serializable {

    private static final long serialVersionUID = -8202081919566277277L;

    @XmlAttribute(name = "vat")
    private boolean vat;
    /**
     * Boxed Short, so a missing idTaxRate attribute stays null, unlike vat, which falls back to
     * false.
     */
    @XmlAttribute(name = "idTaxRate")
    private Short idTaxRate;

    public boolean isVat() {
        return vat;
    }

    public void setVat(boolean vat) {
        this.vat = vat;
    }

    public Short getIdTaxRate() {
        return idTaxRate;
    }

    public void setIdTaxRate(Short idTaxRate) {
        this.idTaxRate = idTaxRate;
    }

    /**
     * Prints idTaxRate as null when no rate id is set.
     */
    @Override
    public String toString() {
        return "TaxParams{" +
                "vat=" + vat +
                ", idTaxRate=" + idTaxRate +
                '}';
    }
}
