/*
 * Holds a day number together with a blocking time and a creation time, read from the XML
 * attributes day, block and create. There are no setters, so the values arrive only through JAXB
 * field binding and are read-only afterwards.
 */
package ru.torteza.srv.connector.ws.stub;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.torteza.srv.connector.ws.util.TimeAdapter;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "ZReportDayTime")
public class ZReportDayTimeStub {

    /**
     * Primitive, so an absent day attribute reads as 0.
     */
    @XmlAttribute(name="day")
    private int day;
    /**
     * Declared as xs:time in the schema, with the Date converted by TimeAdapter. The required flag
     * marks the attribute as mandatory in a generated schema.
     */
    @XmlAttribute(name="block",required = true)
    @XmlSchemaType(name = "time")
    @XmlJavaTypeAdapter(value = TimeAdapter.class)
    private Date blockingTime;
    @XmlAttribute(name="create",required = true)
    @XmlSchemaType(name = "time")
    @XmlJavaTypeAdapter(value = TimeAdapter.class)
    private Date creatingTime;

    public int getDay() {
        return day;
    }

    public Date getBlockingTime() {
        return blockingTime;
    }

    public Date getCreatingTime() {
        return creatingTime;
    }

    @Override
    public String toString() {
        return "ZReportDayTime{" +
                "day=" + day +
                ", blockTime=" + blockingTime +
                ", createTime=" + creatingTime +
                '}';
    }
}
