/*
 * Serializable, JAXB-mapped record of one statistics period. It holds an id, the from and to
 * dates, the device class, the number of attempts and three reject counters. Each field is written
 * as a short XML attribute of type statisticsNg. Equality and hashing use only id, to and
 * deviceClass.
 */
package ru.torteza.hardware.device.cashin.validator.statistics;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB reads the private fields directly, so from, to and number need no
 * setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "statisticsNg")
public class Statistics implements Serializable {

    /**
     * Must stay fixed, or copies serialized earlier can no longer be read back.
     */
    static final long serialVersionUID = -7142878273048881404L;

    @XmlAttribute(name = "id")
    private int id;
    @XmlAttribute(name = "from")
    private Date from;
    @XmlAttribute(name = "to")
    private Date to;
    @XmlAttribute(name = "class")
    private Short deviceClass;
    /**
     * No constructor or setter here assigns number; only field-based unmarshalling or
     * deserialization fills it.
     */
    @XmlAttribute(name = "number")
    private Short number;

    @XmlAttribute(name = "or")
    private int opticReject;
    @XmlAttribute(name = "tr")
    private int transportReject;
    @XmlAttribute(name = "cr")
    private int commonReject;
    @XmlAttribute(name = "total")
    private int total;

    /**
     * No-argument constructor needed for JAXB unmarshalling.
     */
    public Statistics() {
    }

    public Statistics(int id, Date from, Date to, Short deviceClass) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.deviceClass = deviceClass;
    }

    public int getCommonReject() {
        return commonReject;
    }

    public void setCommonReject(int commonReject) {
        this.commonReject = commonReject;
    }

    public int getOpticReject() {
        return opticReject;
    }

    public void setOpticReject(int opticReject) {
        this.opticReject = opticReject;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTransportReject() {
        return transportReject;
    }

    public void setTransportReject(int transportReject) {
        this.transportReject = transportReject;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public Short getDeviceClass() {
        return deviceClass;
    }

    public int getId() {
        return id;
    }

    /**
     * from, number and the counters are ignored, so two periods with the same id, end date and
     * class are equal even with different counts.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Statistics other = (Statistics) obj;
        if (this.id != other.id) {
            return false;
        }
        // The reference check first covers both-null; otherwise Date.equals compares the
        // timestamps.
        if (this.to != other.to && (this.to == null || !this.to.equals(other.to))) {
            return false;
        }
        if (this.deviceClass != other.deviceClass && (this.deviceClass == null || !this.deviceClass.equals(other.deviceClass))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // With id=1 and to and deviceClass null: 3 becomes 220, then 16060, then 1172380.
        int hash = 3;
        hash = 73 * hash + this.id;
        hash = 73 * hash + (this.to != null ? this.to.hashCode() : 0);
        hash = 73 * hash + (this.deviceClass != null ? this.deviceClass.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // total is printed under the label "tries".
        return getClass().getSimpleName() + "[" + "id=" + id + ", class=" + deviceClass + ", from=" + from + ", to=" + to + ", tries=" + total + ", optic=" + opticReject + ", transport=" + transportReject + ", common=" + commonReject + "]";
    }
}
