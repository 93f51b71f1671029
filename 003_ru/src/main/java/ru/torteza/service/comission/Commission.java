/*
 * Describes one commission rule as a serializable bean bound to XML by JAXB: an id and a required
 * name, a type that defaults to Direct, a percent and a fixed part, optional min and max bounds, a
 * rounding order, and ordered steps, per-cash-unit entries and nominals. Constructors fill fields
 * through the setters, so the null-name check applies to them. JAXB's field access sets fields
 * directly and skips that check. The predicates at the end combine these parts: isSimple looks at
 * steps and units, hasBounds at min and max, and isEmpty uses both together with the percent,
 * fixed value and nominals.
 */
package ru.torteza.service.comission;

import java.io.Serializable;
import java.util.HashSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Commission")
public class Commission implements Serializable {
	static final long serialVersionUID = -8634451698859229975L;
	@XmlAttribute(name = "id")
	private int id;
	@XmlAttribute(name = "name")
	private String name;
	@XmlAttribute(name = "type")
	private CommissionType type = CommissionType.Direct;
	@XmlElement(name = "min")
	private Sum min;
	@XmlElement(name = "max")
	private Sum max;
	/**
	 * Kept as a TreeSet, so steps are ordered by CommissionStep.compareTo, and two steps that
	 * compare as 0 count as one: adding the second is ignored.
	 */
	@XmlElement(name = "steps")
	private TreeSet<CommissionStep> steps;
	@XmlElement(name = "units")
	private HashSet<CommissionUnit> units;

	@XmlElement(name = "nominals")
	private HashSet<CommissionNominal> nominals;

	@XmlElement(name = "round")
	private Sum roundOrder;
	@XmlAttribute(name = "percent")
	private double percentValue;
	@XmlElement(name = "fixed")
	private Sum fixedValue;

	/**
	 * These boxed flags stay null when the attribute is absent, so callers that unbox getUseTiming
	 * or getSeparateUnitTypesCalc must handle null.
	 */
	@XmlAttribute(name = "useTiming")
	private Boolean useTiming;

	// Определяет при расчете сумма ком. делится
	// на сумму по каждому типу ед. учета либо ком. складывается
	@XmlAttribute(name = "separateUTC")
	private Boolean separateUnitTypesCalc;

	/**
	 * No-arg constructor used by JAXB; it leaves the name null and the type Direct.
	 */
	public Commission() {
	}

	public Commission(int id) {
		this.id = id;
	}

	/**
	 * Min, max, fixed value and steps stay null, and the round order is set to null explicitly.
	 */
	public Commission(int id, String name, CommissionType type, double percent) {
		this(id);
		setName(name);
		setType(type);
		setPercentValue(percent);
		setRoundOrder(null);
	}

	public Commission(int id, String name, CommissionType type, double percent, Sum fixed) {
		this(id);
		setName(name);
		setType(type);
		setPercentValue(percent);
		setFixedValue(fixed);
		setRoundOrder(null);
	}

	public Commission(int id, String name, CommissionType type, Sum min, Sum max, Sum roundOrder, double percent,
	        Sum fixed, TreeSet<CommissionStep> commissionSteps) {
		this(id);
		setName(name);
		setType(type);
		setMin(min);
		setMax(max);
		setRoundOrder(roundOrder);
		setPercentValue(percent);
		setFixedValue(fixed);
		setSteps(commissionSteps);
	}

	public int getId() {
		return id;
	}

	public void setMax(Sum max) {
		this.max = max;
	}

	public Sum getMax() {
		return max;
	}

	public void setMin(Sum min) {
		this.min = min;
	}

	public Sum getMin() {
		return min;
	}

	/**
	 * Null is rejected with IllegalArgumentException; an empty string is accepted.
	 */
	public void setName(String name) {
		if (name == null)
			throw new IllegalArgumentException("Наименование комиссии не может быть null");
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setSteps(TreeSet<CommissionStep> steps) {
		this.steps = steps;
	}

	public TreeSet<CommissionStep> getSteps() {
		return steps;
	}

	public void setType(CommissionType type) {
		this.type = type;
	}

	public CommissionType getType() {
		return type;
	}

	public void setRoundOrder(Sum roundOrder) {
		this.roundOrder = roundOrder;
	}

	public Sum getRoundOrder() {
		return roundOrder;
	}

	public Sum getFixedValue() {
		return fixedValue;
	}

	public void setFixedValue(Sum fixedValue) {
		this.fixedValue = fixedValue;
	}

	public double getPercentValue() {
		return percentValue;
	}

	public void setPercentValue(double percentValue) {
		this.percentValue = percentValue;
	}

	/**
	 * Returns the stored set itself, so changes made through it change this commission.
	 */
	public HashSet<CommissionUnit> getUnits() {
		return units;
	}

	public void setUnits(HashSet<CommissionUnit> units) {
		this.units = units;
	}

	public Boolean getUseTiming() {
		return useTiming;
	}

	public void setUseTiming(Boolean useTiming) {
		this.useTiming = useTiming;
	}

	public Boolean getSeparateUnitTypesCalc() {
		return separateUnitTypesCalc;
	}

	public void setSeparateUnitTypesCalc(Boolean separateUnitTypesCalc) {
		this.separateUnitTypesCalc = separateUnitTypesCalc;
	}

	public HashSet<CommissionNominal> getNominals() {
		return nominals;
	}

	public void setNominals(HashSet<CommissionNominal> nominals) {
		this.nominals = nominals;
	}

	/**
	 * Nominals and both Boolean flags are not included in this text.
	 */
	@Override
	public String toString() {
		return new StringBuilder("Comission").append("[").append("id=").append(id).append(", ").append("name=")
		        .append(name).append(",").append("min=").append(min).append(",").append("max=").append(max).append(",")
		        .append("type=").append(type).append(",").append("round=").append(roundOrder).append(",")
		        .append("perc=").append(percentValue).append(",").append("fixed=").append(fixedValue).append(",")
		        .append("steps=").append(steps).append(",").append("units=").append(units).append("]").toString();
	}

	/**
	 * Определить является ли текущая комиссия простой<p> Простая комиссия не
	 * имеет шагов и комиссий по единицам учета</p>
	 * 
	 * @return true - если простая, и false - иначе.
	 */
	public boolean isSimple() {
		// A null set and an empty set are treated alike; for example, empty steps with units
		// holding one entry gives false.
		if (((this.steps != null && !this.steps.isEmpty()) || (this.units != null && !this.units.isEmpty())))
			return false;
		return true;
	}

	/**
	 * True only when a fixed value is present and its own isEmpty reports it as not empty.
	 */
	public boolean isFixedValueNotEmpty() {
		if (this.fixedValue != null && !this.fixedValue.isEmpty())
			return true;
		return false;
	}

	public boolean isStepsNotEmpty() {
		if (this.steps != null && !this.steps.isEmpty())
			return true;
		return false;
	}

	public boolean hasBounds() {
		// Either bound alone is enough: a non-empty min with a null max returns true.
		if (((this.max != null && !this.max.isEmpty()) || (this.min != null && !this.min.isEmpty())))
			return true;
		return false;
	}

	/**
	 * Either a positive percent or a non-empty fixed value alone counts. For example, percent 2.5
	 * with a null fixed value, no steps, units, bounds or nominals returns false.
	 */
	public boolean isEmpty() {
		// A null nominals set counts as empty, the same way isSimple treats steps and units.
		boolean isNominalsEmpty = this.nominals == null || this.nominals.isEmpty();

		boolean hasPercentFixedValue = this.percentValue > 0 || (this.fixedValue != null && !this.fixedValue.isEmpty());
		// Empty only when all four checks agree, so a single nominal, step, unit, bound or
		// non-empty fixed value makes the commission non-empty.
		if (!hasPercentFixedValue && isSimple() && !hasBounds() && isNominalsEmpty) {
			return true;
		}
		return false;
	}
}
