/*
 * JAXB type describing one line of an encashment: the cash unit id, its amount and the currency
 * code, all as attributes.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One line of a remote encashment: the cash unit, how many and the currency.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EncashmentEntred")
public class EncashmentEntred implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Short ids: values above 32767 do not fit.
     */
    @XmlAttribute(name = "idMoneyUnit")
    private short idMoneyUnit;

    /**
     * The amount is a short, so it holds at most 32767. A larger count cast into it wraps
     * negative; for example, (short) 40000 is -25536.
     */
    @XmlAttribute(name = "amount")
    private short amount;

    /**
     * A null currency leaves the attribute out of the XML.
     */
    @XmlAttribute(name = "currency")
    private String currency;

    public EncashmentEntred() {
    }

    public short getIdMoneyUnit() {
        return idMoneyUnit;
    }

    public void setIdMoneyUnit(short idMoneyUnit) {
        this.idMoneyUnit = idMoneyUnit;
    }

    public short getAmount() {
        return amount;
    }

    public void setAmount(short amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public String toString() {
        return "EncashmentEntred{" + "idMoneyUnit=" + idMoneyUnit + ", amount=" + amount + ", currency=" + currency + '}';
    }
}
