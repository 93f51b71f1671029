/*
 * Pairs a cash unit number with a fixed commission amount for Commission's units set, bound by
 * JAXB to the attribute cu and the element fixed.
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
 * Object's equals and hashCode are used, so a HashSet holds two units with the same cash unit and
 * sum as separate entries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommissionUnit")
public class CommissionUnit implements Serializable {
	private static final long serialVersionUID = 1140969295927726951L;
	/**
	 * An absent cu attribute leaves the value at 0.
	 */
	@XmlAttribute(name = "cu")
	private int cashUnit;

	@XmlElement(name = "fixed")
	private Sum fixedValue;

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
		return "CommissionUnit{" + "cashUnit=" + cashUnit + ", fixedValue=" + fixedValue + '}';
	}
}
