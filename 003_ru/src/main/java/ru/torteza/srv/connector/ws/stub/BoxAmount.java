/*
 * Describes the amount held in one cassette, identified by device class, device number and box
 * number. JAXB binds every field as an XML attribute, and the object can also travel through Java
 * serialization.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Сумма в кассовой кассете.
 * 
 */
@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "boxAmount")
public class BoxAmount implements Serializable {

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
     * Сумма в кассете.
     */
    @XmlAttribute (name = "amount")
    private int amount;

    // Used by JAXB. deviceNumber and boxNumber start at 0, deviceClass at null and amount at 0,
    // and attributes missing from the XML keep these values.
    public BoxAmount() {
    }

    // Watch the argument order: boxNumber comes before deviceNumber, the reverse of the fields.
    // Passing null for either one replaces its default 0.
    public BoxAmount(Short deviceClass, Short boxNumber, Short deviceNumber, int amount) {
        this.deviceClass = deviceClass;
        this.boxNumber = boxNumber;
        this.deviceNumber = deviceNumber;
        this.amount = amount;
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

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    // Prints all four fields, e.g. BoxAmount{deviceClass=1, deviceNumber=0, boxNumber=2,
    // amount=500}.
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BoxAmount{");
        sb.append("deviceClass=").append(deviceClass);
        sb.append(", deviceNumber=").append(deviceNumber);
        sb.append(", boxNumber=").append(boxNumber);
        sb.append(", amount=").append(amount);
        sb.append('}');
        return sb.toString();
    }
}
