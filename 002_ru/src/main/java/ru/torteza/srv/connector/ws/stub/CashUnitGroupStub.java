/*
 * JAXB data holder for one cash unit group as it crosses the web-service boundary. The group
 * carries an optional nested unit element, enable and secure flags, and a start and end time, all
 * written as XML attributes except the unit. The copy constructor builds it from a domain
 * CashUnitGroup and turns the nested CashUnit into a CashUnitStub. The no-argument constructor
 * lets JAXB create an instance when unmarshalling.
 */
package ru.torteza.srv.connector.ws.stub;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.cash.unit.CashUnitGroup;

/**
 * With FIELD access, JAXB reads and writes the private fields directly, and the unannotated
 * getters and setters play no part in the XML mapping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CashUnitGroup")
public class CashUnitGroupStub
{
    
    @XmlElement(name = "unit")
    private CashUnitStub cashUnit;
    
    @XmlAttribute(name = "enable")
    private boolean      enable;
    
    @XmlAttribute(name = "secure")
    private boolean      secure;
    
    @XmlAttribute(name = "startTime")
    private Date         startTime;
    
    @XmlAttribute(name = "endTime")
    private Date         endTime;
    
    public CashUnitGroupStub()
    {
    }
    
    /**
     * oth must be non-null, because every step calls one of its getters.
     */
    public CashUnitGroupStub(CashUnitGroup oth)
    {
        // A group with no unit leaves cashUnit null, and JAXB then writes no unit element.
        if (oth.getCashUnit() != null)
        {
            CashUnit cu = oth.getCashUnit();
            // Only nominal, id and type are copied. The three-argument constructor lets the domain
            // type replace CashUnitStub's default type of 3.
            this.cashUnit = new CashUnitStub(cu.getNominal(),
                cu.getId(),
                cu.getType());
        }
        else
        {
            this.cashUnit = null;
            
        }
        this.enable = oth.isEnable();
        this.secure = oth.isSecure();
        // The stub stores whatever Date references the source getters return; it does not create
        // new Date objects here.
        this.startTime = oth.getStartTime();
        this.endTime = oth.getEndTime();
    }
    
    public CashUnitStub getCashUnit()
    {
        return cashUnit;
    }
    
    public void setCashUnit(CashUnitStub cashUnit)
    {
        this.cashUnit = cashUnit;
    }
    
    public boolean isEnable()
    {
        return enable;
    }
    
    public void setEnable(boolean enable)
    {
        this.enable = enable;
    }
    
    public boolean isSecure()
    {
        return secure;
    }
    
    public void setSecure(boolean secure)
    {
        this.secure = secure;
    }
    
    public Date getStartTime()
    {
        return startTime;
    }
    
    public void setStartTime(Date startTime)
    {
        this.startTime = startTime;
    }
    
    public Date getEndTime()
    {
        return endTime;
    }
    
    public void setEndTime(Date endTime)
    {
        this.endTime = endTime;
    }
    
}
