/*
 * JAXB bean for one advertisement statistic row, read and written through its fields as XML
 * attributes, and also Java-serializable; the accessors only copy values in and out.
 */
package ru.torteza.reference.adv;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * How many times an advertisement was shown or touched in a period.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdvStatistic")
public class AdvStatistic implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "id")
    private int id;

    @XmlAttribute(name = "type")
    private AdvStatisticType type;

    /**
     * Display or touch count for the period; it stays 0 when the attribute is absent, and so does
     * id.
     */
    @XmlAttribute(name = "count")
    private int count;

    /**
     * Start and end of the period, bound with JAXB's default Date mapping (xs:dateTime); either
     * one is null when its attribute is missing.
     */
    @XmlAttribute(name = "from")
    private Date from;

    @XmlAttribute(name = "to")
    private Date to;

    public AdvStatistic() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public AdvStatisticType getType() {
        return type;
    }

    public void setType(AdvStatisticType type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    @Override
    public String toString() {
        return "AdvStatistic{" + "id=" + id + ", type=" + type + ", count=" + count + ", from=" + from + ", to=" + to + '}';
    }
}
