/*
 * Holds, for one day value, the times to block and to create a Z report, unmarshalled from XML
 * attributes. TimeAdapter converts each attribute between its xs:time text and a Date. The class
 * offers only getters, so values arrive through JAXB field access.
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ZReportDayTime")
public class ZReportDayTimeStub {

    /**
     * A primitive int, so an absent "day" attribute yields 0.
     */
    @XmlAttribute(name = "day")
    private int day;
    /**
     * required = true marks the attribute as mandatory in a schema generated from this class.
     */
    @XmlAttribute(name = "block", required = true)
    @XmlSchemaType(name = "time")
    @XmlJavaTypeAdapter(TimeAdapter.class)
    private Date blockingTime;
    @XmlAttribute(name = "create", required = true)
    @XmlSchemaType(name = "time")
    @XmlJavaTypeAdapter(TimeAdapter.class)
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
        return "ZReportDayTime{" + "day=" + day + ", blockTime=" + blockingTime + ", createTime=" + creatingTime + '}';
    }
}
