/*
 * JAXB binding of a DATE_TIME_PARAMETER element. Type, Name, Day, Month and Year are all read from
 * attributes through the annotated setters and kept as strings.
 */
package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A date shown on the display, given as day, month and year.
 */
@XmlRootElement(name = "DATE_TIME_PARAMETER")
public class DateTimeParameter {

    private String type;
    private String name;
    /**
     * Day, month and year stay separate strings, exactly as the attributes give them. Nothing here
     * parses them, checks their ranges or joins them into a date.
     */
    private String day;
    private String month;
    private String year;

    public String getType() {
        return type;
    }

    @XmlAttribute(name = "Type")
    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    @XmlAttribute(name = "Name")
    public void setName(String name) {
        this.name = name;
    }

    public String getDay() {
        return day;
    }

    @XmlAttribute(name = "Day")
    public void setDay(String day) {
        this.day = day;
    }

    public String getMonth() {
        return month;
    }

    @XmlAttribute(name = "Month")
    public void setMonth(String month) {
        this.month = month;
    }

    public String getYear() {
        return year;
    }

    @XmlAttribute(name = "Year")
    public void setYear(String year) {
        this.year = year;
    }

    @Override
    public String toString() {
        // Prints the raw attribute strings, including null for any attribute that was absent.
        return "DateTimeParameter{" + "type=" + type + ", " + "name=" + name + ", " + "day=" + day + ", " + "month=" + month + ", " + "year=" + year + '}';
    }
}
