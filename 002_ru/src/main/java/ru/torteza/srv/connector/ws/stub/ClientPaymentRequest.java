/*
 * JAXB request carrying a client's account, the point and sid as short attributes, a promotion id,
 * a sum and the date of the last payment. All of them are written as attributes of
 * clientPaymentRequest.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of the sum a client paid under a promotion since a date.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clientPaymentRequest")
public class ClientPaymentRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "account")
    private String account;

    /**
     * Short attributes hold only values from -32768 to 32767. A wider number can be set only
     * through a cast, and the cast wraps.
     */
    @XmlAttribute(name = "point")
    private short point;

    @XmlAttribute(name = "sid")
    private short sid;

    @XmlAttribute(name = "idPromo")
    private int idPromo;

    /**
     * The int sum defaults to 0 when the attribute is absent, so an unset sum cannot be told from
     * a zero sum.
     */
    @XmlAttribute(name = "sum")
    private int sum;

    /**
     * Under JAXB's default rules a Date maps to an xs:dateTime attribute; a null date leaves the
     * attribute out.
     */
    @XmlAttribute(name = "lastPayment")
    private Date lastPayment;

    public ClientPaymentRequest() {
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public short getPoint() {
        return point;
    }

    public void setPoint(short point) {
        this.point = point;
    }

    public short getSid() {
        return sid;
    }

    public void setSid(short sid) {
        this.sid = sid;
    }

    public int getIdPromo() {
        return idPromo;
    }

    public void setIdPromo(int idPromo) {
        this.idPromo = idPromo;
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
        // Prints every field, the account included, on one line.
        return "ClientPaymentRequest{" + "account=" + account + ", point=" + point + ", sid=" + sid + ", idPromo=" + idPromo + ", sum=" + sum + ", lastPayment=" + lastPayment + '}';
    }
}
