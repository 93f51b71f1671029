/*
 * Describes one cassette of a device for JAXB, with its XML attributes and an optional list of
 * BoxNominal children. The attributes give its place (device class, number and box number), its
 * currency and nominal, its capacity and its display data. An object comes either from the
 * no-argument constructor followed by setters or unmarshalling, or from the seven-argument
 * constructor, which fills only the identifying fields.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "boxInfo")
public class BoxInfo implements Serializable {

    // The XML attribute is named class; Java reserves that word, so the field has a different
    // name.
    @XmlAttribute (name = "class")
    private Short deviceClass;

    @XmlAttribute (name = "type")
    private String deviceType;

    // Starts at 0, so a box whose XML has no deviceNumber attribute reads as device 0 rather than
    // null; boxNumber below works the same way.
    @XmlAttribute (name = "deviceNumber")
    private Short deviceNumber = (short) 0;

    @XmlAttribute (name = "boxNumber")
    private Short boxNumber = (short) 0;

    // A Short holds at most 32767, while BoxNominal keeps its nominal as an Integer, so a larger
    // nominal cannot be stored here.
    @XmlAttribute (name = "nominal")
    private Short nominal;

    @XmlAttribute (name = "currency")
    private String currency;

    // Primitive, so it is 0 when the capacity attribute is absent.
    @XmlAttribute (name = "capacity")
    private int capacity;

    @XmlAttribute (name = "info")
    private String info;

    @XmlAttribute (name = "unit")
    private String unit;

    // Boxed, so it stays null when the dividerDegree attribute is absent.
    @XmlAttribute (name = "dividerDegree")
    private Short dividerDegree;

    @XmlAttribute (name = "title")
    private String title;

    // Bound to the attribute flags, and 0 when that attribute is absent.
    @XmlAttribute (name = "flags")
    private int featureFlags;

    // Each BoxNominal is written as its own nominals element directly under this box, with no
    // wrapping element.
    @XmlElement (name = "nominals")
    private List<BoxNominal> nominals;

    public BoxInfo() {
        // для JAXB
    }

    // Argument order differs from the fields: boxNumber is first and deviceNumber is sixth.
    // Capacity, info, unit, dividerDegree, featureFlags and nominals stay unset, so capacity and
    // featureFlags are 0 and the rest are null.
    public BoxInfo(Short boxNumber, String currency, Short nominal, Short deviceClass, String deviceType, Short deviceNumber, String title) {
        this.boxNumber = boxNumber;
        this.currency = currency;
        this.nominal = nominal;
        this.deviceClass = deviceClass;
        this.deviceType = deviceType;
        this.deviceNumber = deviceNumber;
        this.title = title;
    }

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

    public Short getNominal() {
        return nominal;
    }

    public void setNominal(Short nominal) {
        this.nominal = nominal;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getFeatureFlags() {
        return featureFlags;
    }

    public void setFeatureFlags(int featureFlags) {
        this.featureFlags = featureFlags;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Short getDividerDegree() {
        return dividerDegree;
    }

    public void setDividerDegree(Short dividerDegree) {
        this.dividerDegree = dividerDegree;
    }

    public List<BoxNominal> getNominals() {
        return nominals;
    }

    public void setNominals(List<BoxNominal> nominals) {
        this.nominals = nominals;
    }

    // Prints the fields from deviceClass through dividerDegree; title, featureFlags and nominals
    // are not part of the text.
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BoxInfo{");
        sb.append("deviceClass=").append(deviceClass);
        sb.append(", deviceType=").append(deviceType);
        sb.append(", deviceNumber=").append(deviceNumber);
        sb.append(", boxNumber=").append(boxNumber);
        sb.append(", nominal=").append(nominal);
        sb.append(", currency=").append(currency);
        sb.append(", capacity=").append(capacity);
        sb.append(", info=").append(info);
        sb.append(", unit=").append(unit);
        sb.append(", dividerDegree=").append(dividerDegree);
        sb.append('}');
        return sb.toString();
    }
}
