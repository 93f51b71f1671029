/*
 * Records one device status report: device class, status and warning codes, and the time it was
 * created, bound to XML attributes and also Java-serializable. The value constructors demand a
 * device class and stamp the current time, while the empty one leaves everything unset for JAXB.
 * StatusSender transmits these in arrays, and equals compares them field by field.
 */
package ru.torteza.srv.api.status;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Статус устройства: класс устройства, общий код состояния и код предупреждения с моментом фиксации.
 * </p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deviceStatusNg")
public class DeviceStatus implements Serializable {
    static final long serialVersionUID = 8135405031626941964L;
    @XmlAttribute(name = "class")
    private Short deviceClass;
    @XmlAttribute(name = "number")
    private Short number;
    /**
     * Taken from the clock at construction, so two statuses built a moment apart are not equal.
     */
    @XmlAttribute(name = "date")
    private Date date;
    @XmlAttribute(name = "status")
    private int status;
    @XmlAttribute(name = "warning")
    private int warning;

    public DeviceStatus() {

    }

    /**
     * Leaves warning at 0 and number null; a null class throws IllegalArgumentException before any
     * field is set.
     */
    public DeviceStatus(Short deviceClass, int status) {
        if (deviceClass == null) {
            throw new IllegalArgumentException("Нуждаюсь в DeviceClass");
        }
        this.deviceClass = deviceClass;
        this.status = status;
        this.date = new Date();
    }

    public DeviceStatus(Short deviceClass, int status, int warning) {
        if (deviceClass == null) {
            throw new IllegalArgumentException("Нуждаюсь в DeviceClass");
        }
        this.deviceClass = deviceClass;
        this.status = status;
        this.warning = warning;
        this.date = new Date();
    }

    public Short getDeviceClass() {
        return deviceClass;
    }

    public int getStatus() {
        return status;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Equality covers class, date, status and warning; number is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DeviceStatus other = (DeviceStatus) obj;
        // Short values are compared by value here.
        if (this.deviceClass != other.deviceClass && (this.deviceClass == null || !this.deviceClass.equals(other.deviceClass))) {
            return false;
        }
        // Date.equals compares milliseconds, so statuses with the same codes stamped at 1000 and
        // 1001 ms differ.
        if (this.date != other.date && (this.date == null || !this.date.equals(other.date))) {
            return false;
        }
        if (this.status != other.status) {
            return false;
        }
        if (this.warning != other.warning) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Every instance returns 7, so equal objects always share a hash and hashed collections
        // rely on equals alone to tell them apart.
        return 7;
    }

    @Override
    public String toString() {
        return new StringBuilder("DeviceStatus[class=").append(deviceClass).
                append(", date=").append(date).
                append(", status=").append(status).
                append(", warning=").append(warning).
                append("]").toString();
    }
}
