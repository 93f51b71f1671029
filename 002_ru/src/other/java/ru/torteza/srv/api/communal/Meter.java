/*
 * Holds a metering point's name and number, the meter number, the tariff, the last readings and
 * the counter ceiling, all as XML attributes. A current reading is kept outside the attribute set,
 * and every field has a plain getter and setter.
 */
package ru.torteza.srv.api.communal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Meter")
public class Meter {

    @XmlAttribute(name="pointName")
    private String pointName;
    @XmlAttribute(name="pointNumber")
    private String pointNumber;
    @XmlAttribute(name="meterNumber")
    private String meterNumber;
    /**
     * The Double fields are boxed, so an attribute missing from the XML leaves them null, and
     * callers must check before unboxing.
     */
    @XmlAttribute(name="tarif")
    private Double tarif;
    @XmlAttribute(name="lastValueByPay")
    private Double lastValueByPay;
    @XmlAttribute(name="lastValueByPass")
    private Double lastValueByPass;
    @XmlAttribute(name="maxCounterValue")
    private Double maxCounterValue;

    /**
     * With no annotation, field access maps this to a currentValue child element rather than an
     * attribute. It is the only field here that toString leaves out.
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

    /**
     * Prints every attribute field in declaration order; for example, it shows tarif=null where
     * the XML had no tarif attribute.
     */
    @Override
    public String toString() {
        return "Meter[pointName="+pointName+",pointNumber="+pointNumber
                +",meterNumber="+meterNumber+",tarif="+tarif+",lastValueByPay="+lastValueByPay
                +",lastValueByPass="+lastValueByPass+",maxCounterValue="+maxCounterValue+']';
    }
}
