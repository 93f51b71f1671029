/*
 * Binds one nominal of a cassette for JAXB, with its nominal value and currency as XML attributes.
 * Like BoxInfo, it is identified by device class, type, device number and box number. It is the
 * element type of the BoxInfo nominals list and is filled by unmarshalling or through the setters.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * No constructor is declared, so JAXB uses the implicit no-argument one.
 */
@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "boxNominal")
public class BoxNominal implements Serializable {

    @XmlAttribute (name = "class")
    private Short deviceClass;

    @XmlAttribute (name = "type")
    private String deviceType;

    // Defaults to 0, as does boxNumber below, so missing attributes read as 0 rather than null.
    @XmlAttribute (name = "deviceNumber")
    private Short deviceNumber = (short) 0;

    @XmlAttribute (name = "boxNumber")
    private Short boxNumber = (short) 0;

    // An Integer here, while BoxInfo keeps its nominal as a Short; a value such as 50000 fits here
    // but not there.
    @XmlAttribute (name = "nominal")
    private Integer nominal;

    @XmlAttribute (name = "currency")
    private String currency;

    public Short getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(Short deviceClass) {
        this.deviceClass = deviceClass;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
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

    public Integer getNominal() {
        return nominal;
    }

    public void setNominal(Integer nominal) {
        this.nominal = nominal;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    // Prints all six fields in declaration order.
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BoxNominal{");
        sb.append("deviceClass=").append(deviceClass);
        sb.append(", deviceType=").append(deviceType);
        sb.append(", deviceNumber=").append(deviceNumber);
        sb.append(", boxNumber=").append(boxNumber);
        sb.append(", nominal=").append(nominal);
        sb.append(", currency=").append(currency);
        sb.append('}');
        return sb.toString();
    }
}
