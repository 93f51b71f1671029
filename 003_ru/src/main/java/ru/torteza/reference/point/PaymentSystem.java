package ru.torteza.reference.point;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentSystem")
public class PaymentSystem implements Serializable {


    static final long serialVersionUID = -1275438982152098290L;

    @XmlAttribute(name = "name")
    private String name;


    @XmlAttribute(name = "www")
    private String www;


    /**
     * Because this is a primitive boolean, an absent attribute reads false.
     */
    @XmlAttribute(name = "plmp")
    private boolean processLessMinimumPayments;

    /**
     * This is a Short wrapper, so null means the attribute was absent or never set.
     */
    @XmlAttribute(name = "kService")
    private Short keeperChangeService;

    /**
     * The payment system's currency code; null when the reference gives none.
     */
    @XmlAttribute(name = "currency")
    private String currencyCode;

    public PaymentSystem(String name, String www) {
        this.name = name;
        this.www = www;
    }

    /**
     * JAXB needs this no-arg constructor to create an instance before filling its fields.
     */
    public PaymentSystem() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProcessLessMinimumPayments(boolean processLessMinimumPayments) {
        this.processLessMinimumPayments = processLessMinimumPayments;
    }

    public boolean isProcessLessMinimumPayments() {
        return processLessMinimumPayments;
    }

    public String getWww() {
        return www;
    }

    public void setWww(String www) {
        this.www = www;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public Short getKeeperChangeService() {
        return keeperChangeService;
    }

    public void setKeeperChangeService(Short keeperChangeService) {
        this.keeperChangeService = keeperChangeService;
    }

    @Override
    public String toString() {
        return "PaymentSystem{" +
                "name=" + name +
                ", www=" + www +
                ", processLessMinimumPayments=" + processLessMinimumPayments +
                ", keeperChangeService=" + keeperChangeService +
                '}';
    }
}
