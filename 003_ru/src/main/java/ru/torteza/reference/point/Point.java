/*
 * Holds one point's reference data, mostly as XML attributes, plus nested elements for params,
 * power schedules, the cashout lock flag and a notification profile. Name and address pass through
 * setters that turn null into "", while every other setter stores what it is given. Three maps
 * start empty and are handed out and replaced as live references. toString masks the secret phone
 * and the collector password.
 */
package ru.torteza.reference.point;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Point")
public class Point implements Serializable {


    static final long serialVersionUID = 6026476680634554433L;


    /**
     * Because id is a primitive int, a missing id attribute reads 0.
     */
    @XmlAttribute(name = "id")
    private int id;


    @XmlAttribute(name = "code")
    private String code;


    @XmlAttribute(name = "n")
    private String name;

    @XmlAttribute(name = "pn")
    private String printName;


    @XmlAttribute(name = "a")
    private String address;

    @XmlAttribute(name = "city")
    private String city;

    @XmlAttribute(name = "cityCode")
    private String cityCode;

    @XmlAttribute(name = "okato")
    private String okato;

    @XmlAttribute(name = "area")
    private String area;

    @XmlAttribute(name = "sp")
    private String secretPhone;

    @XmlElement(name = "params")
    private String params;

    @XmlAttribute(name = "oktmo")
    private String oktmo;

    @XmlAttribute(name = "tz")
    private String timeZone;

    /**
     * Each PowerSchedule is written as a repeated power element. The list is null until set or
     * unmarshalled, unlike the three maps below, which start empty.
     */
    @XmlElement(name = "power")
    private List<PowerSchedule> powerSchedules;

    /**
     * Mapped as an element rather than an attribute. As a primitive boolean, it reads false when
     * absent.
     */
    @XmlElement(name = "cashoutErrorLock")
    private boolean cashoutErrorLock;

    @XmlAttribute(name = "index")
    private String index;

    /**
     * Because this is an Integer, an absent value (null) stays distinct from 0.
     */
    @XmlAttribute(name = "iLimit")
    private Integer incassLimit;

    @XmlAttribute(name = "cpass")
    private String collectorPassword;

    @XmlAttribute(name = "fiscalDoc")
    private VariantDoc variantFiscalDoc;

    @XmlElement(name = "np")
    private NotificationProfile notificationProfile;

    /**
     * Maps Integer keys to Date values and starts empty. The setter can replace it, including with
     * null, which would make getPowerOffSchedule return null.
     */
    private Map<Integer, Date> powerOffSchedule = new HashMap<>();

    private Map<String, String> attributes = new HashMap<>();

    private Map<String, PointLang> langs = new HashMap<>();

    @XmlAttribute(name = "cashless")
    private boolean cashless;

    public Point() {
    }

    /**
     * Uses the setters, so a null name or address becomes "": new Point(5, null, "x") has name ""
     * and address "x". Other fields keep their defaults: cashless is false, powerSchedules is null
     * and the maps are empty.
     */
    public Point(int id, String name, String address) {
        this.setId(id);
        this.setName(name);
        this.setAddress(address);
    }

    public String getSecretPhone() {
        return secretPhone;
    }

    public void setSecretPhone(String secretPhone) {
        this.secretPhone = secretPhone;
    }

    public String getArea() {
        return area;
    }

    public String getPrintName() {
        return printName;
    }

    public void setPrintName(String printName) {
        this.printName = printName;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        // Null maps to "", the same rule setName applies.
        if (address != null)
            this.address = address;
        else
            this.address = "";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name != null)
            this.name = name;
        else
            this.name = "";
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Returns the live map, not a copy, so putting an entry into the result changes this Point.
     * getAttributes and getLangs behave the same way.
     */
    public Map<Integer, Date> getPowerOffSchedule() {
        return powerOffSchedule;
    }

    public void setPowerOffSchedule(Map<Integer, Date> powerOffSchedule) {
        this.powerOffSchedule = powerOffSchedule;
    }

    public String getOkato() {
        return okato;
    }

    public void setOkato(String okato) {
        this.okato = okato;
    }

    public String getOktmo() {
        return oktmo;
    }

    public void setOktmo(String oktmo) {
        this.oktmo = oktmo;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Map<String, PointLang> getLangs() {
        return langs;
    }

    public void setLangs(Map<String, PointLang> langs) {
        this.langs = langs;
    }

    public List<PowerSchedule> getPowerSchedules() {
        return powerSchedules;
    }

    public void setPowerSchedules(List<PowerSchedule> powerSchedules) {
        this.powerSchedules = powerSchedules;
    }

    public boolean isCashoutErrorLock() {
        return cashoutErrorLock;
    }

    public void setCashoutErrorLock(boolean cashoutErrorLock) {
        this.cashoutErrorLock = cashoutErrorLock;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public Integer getIncassLimit() {
        return incassLimit;
    }

    public void setIncassLimit(Integer incassLimit) {
        this.incassLimit = incassLimit;
    }

    public String getCollectorPassword() {
        return collectorPassword;
    }

    public void setCollectorPassword(String collectorPassword) {
        this.collectorPassword = collectorPassword;
    }

    public VariantDoc getVariantFiscalDoc() {
        return variantFiscalDoc;
    }

    public void setVariantFiscalDoc(VariantDoc variantFiscalDoc) {
        this.variantFiscalDoc = variantFiscalDoc;
    }

    public NotificationProfile getNotificationProfile() {
        return notificationProfile;
    }

    public void setNotificationProfile(NotificationProfile notificationProfile) {
        this.notificationProfile = notificationProfile;
    }

    public boolean isCashless() {
        return cashless;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    @Override
    public String toString() {
        // secretPhone and collectorPassword print as "***" when set and as "null" when not, so
        // their values never reach the string. Every other field prints as it is.
        return "Point{" +
                "id=" + id +
                ", code=" + code +
                ", name=" + name +
                ", address=" + address +
                ", printName=" + printName +
                ", city=" + city +
                ", cityCode=" + cityCode +
                ", okato=" + okato +
                ", area=" + area +
                ", secretPhone=" + (secretPhone != null ? "***" : null) +
                ", params=" + params +
                ", oktmo=" + oktmo +
                ", timeZone=" + timeZone +
                ", powerSchedules=" + powerSchedules +
                ", cashoutErrorLock=" + cashoutErrorLock +
                ", index=" + index +
                ", incassLimit=" + incassLimit +
                ", collectorPassword=" + (collectorPassword != null ? "***" : null) +
                ", variantFiscalDoc=" + variantFiscalDoc +
                ", notificationProfile=" + notificationProfile +
                ", powerOffSchedule=" + powerOffSchedule +
                ", attributes=" + attributes +
                ", langs=" + langs +
                ", cashless=" + cashless +
                '}';
    }
}
