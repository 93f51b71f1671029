/*
 * Holds the state of one cassette at a point in time, bound by JAXB as XML attributes. The
 * attributes are device class, device number, box number, date, status and warning. It is
 * Serializable and is otherwise a plain holder, filled through the no-argument constructor and the
 * setters.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Заглушка для статуса кассеты.
 * 
 */
@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "boxStatus")
public class BoxStatus implements Serializable {

    /**
     * Класс устройства.
     */
    @XmlAttribute (name = "class")
    private Short deviceClass;

    /**
     * Номер устройства.
     */
    @XmlAttribute (name = "deviceNumber")
    private Short deviceNumber = (short) 0;

    /**
     * Номер кассеты.
     */
    @XmlAttribute (name = "boxNumber")
    private Short boxNumber = (short) 0;

    /**
     * Дата статуса кассеты.
     */
    @XmlAttribute (name = "date")
    private Date date;

    /**
     * Статус кассеты.
     */
    @XmlAttribute (name = "status")
    private int status;

    /**
     * Warning-статус кассеты.
     */
    @XmlAttribute (name = "warning")
    private int warning;

    // Used by JAXB and by callers. deviceNumber and boxNumber start at 0, date at null, and status
    // and warning at 0.
    public BoxStatus() {
    }

    public Short getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(Short deviceClass) {
        this.deviceClass = deviceClass;
    }

    public Short getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(Short deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public Short getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(Short boxNumber) {
        this.boxNumber = boxNumber;
    }

    // Returns the stored Date itself, so changing it through the result also changes this status.
    public Date getDate() {
        return date;
    }

    // Keeps the caller's Date object rather than a copy.
    public void setDate(Date date) {
        this.date = date;
    }

    // Status and warning are plain ints, so a missing attribute and an explicit 0 both read as 0.
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getWarning() {
        return warning;
    }

    public void setWarning(int warning) {
        this.warning = warning;
    }

    // The date is printed in Date.toString form, which uses the JVM default time zone.
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BoxStatus{");
        sb.append("deviceClass=").append(deviceClass);
        sb.append(", deviceNumber=").append(deviceNumber);
        sb.append(", boxNumber=").append(boxNumber);
        sb.append(", date=").append(date);
        sb.append(", status=").append(status);
        sb.append(", warning=").append(warning);
        sb.append('}');
        return sb.toString();
    }
}
