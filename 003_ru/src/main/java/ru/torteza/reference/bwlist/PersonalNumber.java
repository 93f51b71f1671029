/*
 * Describes one payer identifier of a given kind, tied to a service number and, for some kinds, a
 * commission, and maps it to XML field by field: type, sid, num and stid become attributes and the
 * commission becomes a nested comm element. The four-argument constructor enforces the required
 * values, while the no-argument one leaves everything unset, so objects built by unmarshalling
 * skip those checks.
 */
package ru.torteza.reference.bwlist;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.service.comission.Commission;

/**
 * Белый или черный атрибут идентификатора плательщика
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name ="PersonalNumber")
public class PersonalNumber implements Serializable
{
    static final long serialVersionUID = 1286502202071864338L;

    @XmlAttribute(name = "type")
    private PersonalNumberType type;

    /**
     * A primitive int, so a missing sid attribute reads back as 0 rather than null.
     */
    @XmlAttribute(name = "sid")
    private int service;

    @XmlAttribute(name = "num")
    private String number;

    @XmlElement(name = "comm")
    private Commission commission;

    @XmlAttribute(name = "stid")
    private Short serviceTypeId;

    public PersonalNumber(PersonalNumberType type, int service, String number, Commission commission)
    {
        if (type == null)
            throw new IllegalArgumentException("Нуждаюсь в типе номера");
        if (number == null)
            throw new IllegalArgumentException("Нуждаюсь в номере");
        // Commission is required only for the White type; any other type may carry a null
        // commission.
        if (type == PersonalNumberType.White && commission == null)
            throw new IllegalArgumentException("Нуждаюсь в ставке комиссии");

        this.type = type;
        this.service = service;
        this.number = number;
        this.commission = commission;
    }

    public PersonalNumber()
    {
        // nothing to do
    }

    public Commission getCommission()
    {
        return commission;
    }

    public String getNumber()
    {
        return number;
    }

    public int getService()
    {
        return service;
    }

    public PersonalNumberType getType()
    {
        return type;
    }

    public Short getServiceTypeId()
    {
        return serviceTypeId;
    }

    /**
     * No constructor sets this, so it stays null until this setter is called or stid is
     * unmarshalled.
     */
    public void setServiceTypeId(Short serviceTypeId)
    {
        this.serviceTypeId = serviceTypeId;
    }

    @Override
    public String toString()
    {
        return "PersonalNumber{" + "type=" + type + ", service=" + service + ", number=" + number + ", commission=" + commission + ", serviceTypeId=" + serviceTypeId + '}';
    }

}
