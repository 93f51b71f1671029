/*
 * Time window for a menu item, given by a day of the week or a fixed date, a starting hour, and
 * either an end hour or a length in hours, mapped to the XML attributes day, date, from, to and
 * dh. The class only stores these values and checks none of them: not which of day or date is set,
 * and not the hour range.
 */
package ru.torteza.reference.menu;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 *
 * Дата/время существования пункта меню
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MenuItemSchedule")
public class MenuItemSchedule implements Serializable
{
    private static final long serialVersionUID = -7246474793755068739L;

    // день недели
    @XmlAttribute(name = "day")
    private Integer day;
    
    // фиксированная дата
    @XmlAttribute(name = "date")
    private Date date;
    
    // с (час)
    @XmlAttribute(name = "from")
    private int fromHour;
    
    // до
    @XmlAttribute(name = "to")
    private Integer toHour;
    
    // длительность в часах
    @XmlAttribute(name = "dh")
    private Integer duratuionHours;

    public Integer getDay()
    {
        return day;
    }

    public void setDay(Integer day)
    {
        this.day = day;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    /**
     * A primitive int, so a missing from attribute reads as 0 and cannot be told apart from an
     * explicit 0.
     */
    public int getFromHour()
    {
        return fromHour;
    }

    public void setFromHour(int fromHour)
    {
        this.fromHour = fromHour;
    }

    /**
     * Null when the to attribute is absent, as are day, date and the duration when their
     * attributes are missing.
     */
    public Integer getToHour()
    {
        return toHour;
    }

    public void setToHour(Integer toHour)
    {
        this.toHour = toHour;
    }

    public Integer getDuratuionHours()
    {
        return duratuionHours;
    }

    public void setDuratuionHours(Integer duratuionHours)
    {
        this.duratuionHours = duratuionHours;
    }

    @Override
    public String toString()
    {
        return "MenuItemSchedule{" + "day=" + day + ", date=" + date + ", fromHour=" + fromHour + ", toHour=" + toHour + ", duratuionHours=" + duratuionHours + '}';
    }

    
}
