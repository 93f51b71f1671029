/*
 * Ties a cash-unit number to a fixed commission amount, for JAXB and Java serialization.
 */
package ru.torteza.service.comission;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

/**
 * With no equals or hashCode override, two units with the same cash unit and fixed value stay
 * distinct entries in a HashSet.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommissionUnit")

public class CommissionUnit implements Serializable {

    private static final long serialVersionUID = 1140969295927726951L;

    @XmlAttribute(name = "cu")
    private int cashUnit;
    @XmlElement(name = "fixed")
    private Sum fixedValue;

    /**
     * JAXB uses this constructor, which leaves cashUnit at 0 and fixedValue null until the fields
     * are bound.
     */
    public CommissionUnit() {

    }

    public CommissionUnit(int cashUnit, double percentValue, Sum fixedValue) {
        this.cashUnit = cashUnit;
        this.fixedValue = fixedValue;
    }

    public int getCashUnit() {
        return cashUnit;
    }

    public void setCashUnit(int cashUnit) {
        this.cashUnit = cashUnit;
    }

    public Sum getFixedValue() {
        return fixedValue;
    }

    public void setFixedValue(Sum fixedValue) {
        this.fixedValue = fixedValue;
    }

    @Override
    public String toString() {
        return "CommissionUnit{" +
                "cashUnit=" + cashUnit +
                ", fixedValue=" + fixedValue +
                '}';
    }
}
