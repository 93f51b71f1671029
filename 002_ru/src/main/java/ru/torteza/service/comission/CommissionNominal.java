/*
 * Holds one nominal value paired with its provider amount, for JAXB and Java serialization. With
 * field access, JAXB reads and writes the two fields directly, so binding XML does not go through
 * the setters.
 */
package ru.torteza.service.comission;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommissionNominal")
public class CommissionNominal implements Serializable {
    private static final long serialVersionUID = -4925332917576156742L;

    @XmlAttribute(name = "nominal")
    private int nominal;
    @XmlElement(name = "pa")
    private Sum providerAmount;

    /**
     * JAXB needs this no-argument constructor to create instances when unmarshalling; the fields
     * then start as 0 and null.
     */
    public CommissionNominal() {}

    public CommissionNominal(int nominal, Sum providerAmount) {
        this.nominal =  nominal;
        this.providerAmount = providerAmount;
    }

    public int getNominal() {
        return nominal;
    }

    public void setNominal(int nominal) {
        this.nominal = nominal;
    }

    public Sum getProviderAmount() {
        return providerAmount;
    }

    public void setProviderAmount(Sum providerAmount) {
        this.providerAmount = providerAmount;
    }
}
