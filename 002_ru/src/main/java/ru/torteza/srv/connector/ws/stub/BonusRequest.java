/*
 * JAXB-mapped request carrying a client's account, bonus id, sum and last payment date as XML
 * attributes of the bonusRequest type. Field access means the annotated fields, not the getters,
 * are marshalled.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Request to register a bonus of a client.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "bonusRequest")
public class BonusRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "account")
    private String account;

    /**
     * Primitive ints default to 0 when the attribute is absent, so a missing value cannot be told
     * apart from a zero one.
     */
    @XmlAttribute(name = "idBonus")
    private int idBonus;

    @XmlAttribute(name = "sum")
    private int sum;

    /**
     * Under JAXB's default mapping a Date is written as an xs:dateTime attribute, and a null date
     * leaves the attribute out.
     */
    @XmlAttribute(name = "lastPayment")
    private Date lastPayment;

    public BonusRequest() {
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getIdBonus() {
        return idBonus;
    }

    public void setIdBonus(int idBonus) {
        this.idBonus = idBonus;
    }

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }

    public Date getLastPayment() {
        return lastPayment;
    }

    public void setLastPayment(Date lastPayment) {
        this.lastPayment = lastPayment;
    }

    @Override
    public String toString() {
        return "BonusRequest{" + "account=" + account + ", idBonus=" + idBonus + ", sum=" + sum + ", lastPayment=" + lastPayment + '}';
    }
}
