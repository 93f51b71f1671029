/*
 * Carries a modem status snapshot for XML binding by field and for Java serialization. The
 * operator goes out as a child element op; every other field is an attribute. The two constructors
 * fill the balance and signal, plus operator, lac, cid and phone in the longer form. imei, imsi
 * and iccid are set only through setters. balance and operator have no setters, so in code they
 * can be set only at construction.
 */
package ru.torteza.srv.api.modem;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="ModemState")
public class ModemState implements Serializable
{
    static final long serialVersionUID = -2637186000272930093L;	
	
    @XmlAttribute(name="balance")
    private Integer balance;

    @XmlAttribute(name="signal")
    private int signalLevel;

    @XmlElement(name="op")
    private Operator operator;

    /**
     * Stays 0 until setImei is called, because no constructor sets it.
     */
    @XmlAttribute(name="imei")
    private long imei;

    /**
     * Stays 0 until setImsi is called, like imei.
     */
    @XmlAttribute(name="imsi")
    private long imsi;

    @XmlAttribute(name="lac")
    private String lac;

    @XmlAttribute(name="cid")
    private String cid;
	
    @XmlAttribute(name="phone")
    private String phone;
	
    @XmlAttribute(name="iccid")
    private String iccid;

    public ModemState()
    {
    }

    /**
     * Leaves operator, lac, cid, phone and iccid null and imei and imsi at 0.
     */
    public ModemState(Integer balance, int signalLevel)
    {
        this.balance=balance;
        this.signalLevel=signalLevel;
    }

    /**
     * Still leaves imei, imsi and iccid unset; callers fill them with setters afterwards.
     */
    public ModemState(Integer balance, int signalLevel, Operator operator, String lac, String cid, String phone)
    {
        this.balance=balance;
        this.signalLevel=signalLevel;
        this.operator=operator;
        this.lac=lac;
        this.cid=cid;
        this.phone=phone;
    }

    public long getImei()
    {
        return imei;
    }

    public void setImei(long imei)
    {
        this.imei = imei;
    }

    public long getImsi()
    {
        return imsi;
    }

    public void setImsi(long imsi)
    {
        this.imsi = imsi;
    }

    public Integer getBalance()
    {
        return balance;
    }

    public int getSignalLevel()
    {
        return signalLevel;
    }

    public void setSignalLevel(int signalLevel)
    {
        this.signalLevel = signalLevel;
    }

    public Operator getOperator()
    {
        return operator;
    }

    public String getCid()
    {
        return cid;
    }

    public void setCid(String cid)
    {
        this.cid = cid;
    }

    public String getLac()
    {
        return lac;
    }

    public void setLac(String lac)
    {
        this.lac = lac;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getIccid()
    {
        return iccid;
    }

    public void setIccid(String iccid)
    {
        this.iccid = iccid;
    }

    @Override
    public String toString() {
        // Prints every field, null ones as "null", in declaration order.
        return "ModemState{" +
                "balance=" + balance +
                ", signalLevel=" + signalLevel +
                ", operator=" + operator +
                ", imei=" + imei +
                ", imsi=" + imsi +
                ", lac=" + lac +
                ", cid=" + cid +
                ", phone=" + phone +
                ", iccid=" + iccid +
                '}';
    }
}
