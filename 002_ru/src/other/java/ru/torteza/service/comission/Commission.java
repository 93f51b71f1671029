/*
 * Holds one commission rule for JAXB and Java serialization: a percent and a fixed amount,
 * optional min and max bounds, a rounding amount, and optional refinements as ordered steps,
 * per-cash-unit entries and per-nominal provider amounts. It calculates nothing itself; its
 * boolean checks tell callers which of these parts are present. The constructors go through the
 * setters, so setName's null check applies to every constructor that takes a name.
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
     * Kept sorted by CommissionStep.compareTo. A TreeSet treats two steps that compare as 0 as one
     * entry, so the second such step is dropped on insert.
     */
    @XmlElement(name = "steps")
    private TreeSet<CommissionStep> steps;
    /**
     * CommissionUnit and CommissionNominal do not override equals or hashCode, so these HashSets
     * tell entries apart by identity and accept two objects with equal contents.
     */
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
     * Boxed, so the flag is null, not false, when the attribute is absent.
     */
    @XmlAttribute(name = "useTiming")
    private Boolean useTiming; //Признак учета времени
    @XmlAttribute(name = "separateUTC")
    private Boolean separateUnitTypesCalc; //Признак учета срезов UnitTypeId

    public Commission() {
    }

    public Commission(int id) {
        this.id = id;
    }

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

    public Commission(int id, String name, CommissionType type,
                      Sum min, Sum max, Sum roundOrder, double percent, Sum fixed,
                      TreeSet<CommissionStep> commissionSteps) {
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

    public void setName(String name) {
        // Rejects null so that each constructor taking a name fails at once. Only the no-argument
        // and id-only constructors, or JAXB field binding, can leave name null.
        if (name == null) throw new IllegalArgumentException("Наименование комиссии не может быть null");
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setSteps(TreeSet<CommissionStep> steps) {
        this.steps = steps;
    }

    /**
     * Returns the stored set itself, so adding or removing steps through it changes this
     * commission.
     */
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
     * Lists the rule values, steps and units; nominals and the two Boolean flags are not included.
     */
    @Override
    public String toString() {
        return "Comission["
                + "id=" + id
                + ", name=" + name +
                ",min=" + min +
                ",max=" + max +
                ",type=" + type +
                ",round=" + roundOrder +
                ",perc=" + percentValue +
                ",fixed=" + fixedValue +
                ",steps=" + steps +
                ",units=" + units
                + "]";
    }

    /**
     * True when there are neither steps nor units, counting a null collection as empty. Percent,
     * fixed value, bounds and nominals play no part here.
     */
    public boolean isSimple() {
        return ((steps == null || steps.isEmpty()) && (units == null || units.isEmpty()));
    }

    public boolean isFixedValueNotEmpty() {
        return fixedValue != null && !fixedValue.isEmpty();
    }

    public boolean isStepsNotEmpty() {
        return steps != null && !steps.isEmpty();
    }

    /**
     * True when max or min is set and not empty as Sum reports it; one such bound is enough.
     */
    public boolean hasBounds() {
        return ((max != null && !max.isEmpty()) || (min != null && !min.isEmpty()));
    }

    /**
     * True only when no percent, fixed value, steps, units, nominals, min or max are set. Either a
     * positive percent or a non-empty fixed value alone makes this false.
     */
    public boolean isEmpty() {
        boolean isNominalsEmpty = (nominals == null || nominals.isEmpty());
        // A percent of 0 or below counts as absent. For example, percent -1 with a null fixed
        // value and null steps, units, nominals, min and max leaves this flag false, and isEmpty
        // returns true.
        boolean hasPercentFixedValue = percentValue > 0 || (fixedValue != null && !fixedValue.isEmpty());
        return !hasPercentFixedValue && isSimple() && !hasBounds() && isNominalsEmpty;
    }


}
