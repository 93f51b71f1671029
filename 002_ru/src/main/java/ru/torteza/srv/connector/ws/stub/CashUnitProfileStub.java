/*
 * JAXB form of a cash unit profile, with id, name, currency and flags as attributes and the
 * profile's groups as repeated unitsGroups elements. The copy constructor converts a domain
 * CashUnitProfile and turns each CashUnitGroup into a CashUnitGroupStub in the same order. The
 * no-argument constructor and the setters serve unmarshalling and manual construction.
 */
package ru.torteza.srv.connector.ws.stub;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.unit.CashUnitProfile;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CashUnitProfile")
public class CashUnitProfileStub
{
    
    @XmlAttribute(name = "id")
    private short                   id;
    
    @XmlAttribute(name = "name")
    private String                  name;
    
    @XmlAttribute(name = "currency")
    private String                  currency;
    
    @XmlElement(name = "unitsGroups")
    private CashUnitGroupStub[]     cashUnitGroups;
    
    @XmlAttribute(name = "flags")
    private short                   flags;
    
    public CashUnitProfileStub()
    {
    }
    
    
    public CashUnitProfileStub(CashUnitProfile oth)
    {
        this.id = oth.getId();
        this.name = oth.getName();
        this.currency = oth.getCurrency();
        // When the source has no group array, cashUnitGroups stays null and no unitsGroups
        // elements are written. An empty source array gives an empty stub array.
        if (oth.getCashUnitGroups() != null)
        {
            cashUnitGroups = new CashUnitGroupStub[oth.getCashUnitGroups().length];
            // getCashUnitGroups() is called again on each pass, so it must keep returning an array
            // of the same length. Stub index i mirrors source index i. Entries must be non-null,
            // since CashUnitGroupStub's constructor calls getters on its argument.
            for(int i = 0; i < oth.getCashUnitGroups().length; i++)
            {
                cashUnitGroups[i] = new CashUnitGroupStub(oth.getCashUnitGroups()[i]);
            }
        }
        // flags is copied after the groups, but no step depends on that order.
        this.flags = oth.getFlags();
        
    }
    
    public short getId()
    {
        return id;
    }
    
    public void setId(short id)
    {
        this.id = id;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String profileName)
    {
        this.name = profileName;
    }
    
    public String getCurrency()
    {
        return currency;
    }
    
    public void setCurrency(String currency)
    {
        this.currency = currency;
    }
    
    public CashUnitGroupStub[] getCashUnitGroups()
    {
        return cashUnitGroups;
    }
    
    public void setCashUnitGroups(CashUnitGroupStub[] cashUnitGroups)
    {
        this.cashUnitGroups = cashUnitGroups;
    }
    
    public short getFlags()
    {
        return flags;
    }
    
    public void setFlags(short flags)
    {
        this.flags = flags;
    }
    
}
