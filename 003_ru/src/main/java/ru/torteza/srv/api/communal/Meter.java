/*
 * Holds one meter's identifiers, tariff and readings as a JAXB-bound value object with no logic
 * beyond accessors and toString. Under field access the seven annotated fields are read from and
 * written to XML attributes of the same names. currentValue has no annotation but is still bound
 * by JAXB's field-access default, as a child element. Every numeric field is a boxed Double, so an
 * attribute missing from the XML leaves its field null rather than 0.0, and callers that unbox
 * these values must handle null.
 */
package ru.torteza.srv.api.communal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Meter")
public class Meter {
    @XmlAttribute(name = "pointName")
    private String pointName;
    @XmlAttribute(name = "pointNumber")
    private String pointNumber;
    @XmlAttribute(name = "meterNumber")
    private String meterNumber;
    @XmlAttribute(name = "tarif")
    private Double tarif;
    @XmlAttribute(name = "lastValueByPay")
    private Double lastValueByPay;
    @XmlAttribute(name = "lastValueByPass")
    private Double lastValueByPass;
    @XmlAttribute(name = "maxCounterValue")
    private Double maxCounterValue;
    /**
     * Bound as an element named currentValue rather than an attribute, because field access binds
     * unannotated fields by default; it is also the one field toString leaves out.
     */
    private Double currentValue;

    public Double getLastValueByPay() {
        return lastValueByPay;
    }

    public void setLastValueByPay(Double lastValueByPay) {
        this.lastValueByPay = lastValueByPay;
    }

    public String getMeterNumber() {
        return meterNumber;
    }

    public void setMeterNumber(String meterNumber) {
        this.meterNumber = meterNumber;
    }

    public String getPointName() {
        return pointName;
    }

    public void setPointName(String pointName) {
        this.pointName = pointName;
    }

    public String getPointNumber() {
        return pointNumber;
    }

    public void setPointNumber(String pointNumber) {
        this.pointNumber = pointNumber;
    }

    public Double getTarif() {
        return tarif;
    }

    public void setTarif(Double tarif) {
        this.tarif = tarif;
    }

    public Double getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Double currentValue) {
        this.currentValue = currentValue;
    }

    public Double getLastValueByPass() {
        return lastValueByPass;
    }

    public void setLastValueByPass(Double lastValueByPass) {
        this.lastValueByPass = lastValueByPass;
    }

    public Double getMaxCounterValue() {
        return maxCounterValue;
    }

    public void setMaxCounterValue(Double maxCounterValue) {
        this.maxCounterValue = maxCounterValue;
    }

    @Override
    public String toString() {
        // A null field prints as the text null, so a Meter with only meterNumber set renders as
        // Meter[pointName=null,pointNumber=null,meterNumber=...] followed by the remaining nulls.
        return new StringBuilder("Meter[")
                .append("pointName=").append(pointName)
                .append(",pointNumber=").append(pointNumber)
                .append(",meterNumber=").append(meterNumber)
                .append(",tarif=").append(tarif)
                .append(",lastValueByPay=").append(lastValueByPay)
                .append(",lastValueByPass=").append(lastValueByPass)
                .append(",maxCounterValue=").append(maxCounterValue)
                .append(']').toString();
    }
}
