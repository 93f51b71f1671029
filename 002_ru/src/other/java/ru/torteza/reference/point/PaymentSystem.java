/*
 * Describes a payment system as a JAXB-bound record whose six fields are all written as XML
 * attributes. Instances come either from JAXB through the no-argument constructor or from the
 * two-argument constructor. That constructor sets only name and www, and the other fields are
 * filled later through setters.
 */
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
     * This is a primitive boolean, so it is false unless the plmp attribute or the setter sets it.
     */
    @XmlAttribute(name = "plmp")
    private boolean processLessMinimumPayments;

    /**
     * keeperChangeService and usssServiceId are boxed Shorts that stay null when unset, so callers
     * have to check them before unboxing to short.
     */
    @XmlAttribute(name = "kService")
    private Short keeperChangeService;

    @XmlAttribute(name = "usssServiceId")
    private Short usssServiceId;

    @XmlAttribute(name = "currencyCode")
    private String currencyCode;

    /**
     * Leaves processLessMinimumPayments false, and leaves the two Short fields and currencyCode
     * null.
     */
    public PaymentSystem(String name, String www) {
        this.name = name;
        this.www = www;
    }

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

    public Short getKeeperChangeService() {
        return keeperChangeService;
    }

    public void setKeeperChangeService(Short keeperChangeService) {
        this.keeperChangeService = keeperChangeService;
    }

    public Short getUsssServiceId() {
        return usssServiceId;
    }

    public void setUsssServiceId(Short usssServiceId) {
        this.usssServiceId = usssServiceId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * Quotes name, www and currencyCode, so a null one prints as 'null' inside quotes, while the
     * boolean and Short fields print unquoted.
     */
    @Override
    public String toString() {
        return "PaymentSystem{" +
                "name='" + name +
                '\'' +
                ", www='" + www +
                '\'' +
                ", processLessMinimumPayments=" + processLessMinimumPayments +
                ", keeperChangeService=" + keeperChangeService +
                ", usssServiceId=" + usssServiceId +
                ", currencyCode='" + currencyCode +
                '\'' +
                '}';
    }
}
