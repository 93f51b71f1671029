/*
 * Describes one step of a commission rule: a sum that marks its range, a percent and a fixed
 * amount, min and max bounds, and an optional time window, day count and payment source. Its
 * natural order lets Commission keep steps in a TreeSet, sorted by payment source and sum and then
 * by days, start time and end time. Only setSum and setPercentValue check their input; the other
 * setters accept any value.
 */
package ru.torteza.service.comission;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommissionStep")
public class CommissionStep implements Comparable<CommissionStep>, Serializable {

    static final long serialVersionUID = -1441817480015978272L;

    /**
     * compareTo dereferences sum, so a step made by the no-argument constructor needs setSum
     * before it is compared or added to a TreeSet.
     */
    @XmlElement(name = "sum")
    private Sum sum; //Задаёт диапазон
    @XmlAttribute(name = "percent")
    private double percentValue;
    @XmlElement(name = "fixed")
    private Sum fixedValue;
    @XmlElement(name = "min")
    private Sum min;
    @XmlElement(name = "max")
    private Sum max;
    @XmlAttribute(name = "from")
    private Date fromTime;
    @XmlAttribute(name = "to")
    private Date toTime;
    @XmlAttribute(name = "days")
    private Integer days;
    @XmlAttribute(name = "pSource")
    private String paymentSource;

    public CommissionStep() {
    }

    public CommissionStep(Sum sum, double percentValue, Sum fixedValue) {
        setSum(sum);
        setPercentValue(percentValue);
        setFixedValue(fixedValue);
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
        // The bounds are inclusive: 0 and 100 pass, while -0.5 or 100.5 throw. JAXB binds the
        // field directly and so skips this check.
        if (percentValue < 0 || percentValue > 100) {
            throw new IllegalArgumentException("Неверное значение % комиссии");
        }
        this.percentValue = percentValue;
    }

    public Sum getSum() {
        return sum;
    }

    public Sum getMax() {
        return max;
    }

    public void setMax(Sum max) {
        this.max = max;
    }

    public Sum getMin() {
        return min;
    }

    public void setMin(Sum min) {
        this.min = min;
    }

    public Date getFromTime() {
        return fromTime;
    }

    public void setFromTime(Date fromTime) {
        this.fromTime = fromTime;
    }

    public Date getToTime() {
        return toTime;
    }

    public void setToTime(Date toTime) {
        this.toTime = toTime;
    }

    public Integer getDays() {
        return days;
    }

    public void setDays(Integer days) {
        this.days = days;
    }

    public String getPaymentSource() {
        return paymentSource;
    }

    public void setPaymentSource(String paymentSource) {
        this.paymentSource = paymentSource;
    }

    public void setSum(Sum sum) {
        if (sum == null) throw new IllegalArgumentException("Сумма степа не может быть нулевой");
        this.sum = sum;
    }

    @Override
    public int compareTo(CommissionStep commissionStep) {

        int compare = 0;

        // Sum decides the order whenever either payment source is null or both are equal. Only two
        // different non-null sources are ordered by source text, ahead of sum. Example: source "a"
        // with any sum precedes source "b", while a step with no source is ordered against source
        // "a" by Sum.compareTo alone.
        if (paymentSource == null || commissionStep.getPaymentSource() == null ||
                paymentSource.equals(commissionStep.getPaymentSource())) {
            compare = sum.compareTo(commissionStep.getSum());
        } else {
            compare = paymentSource.compareTo(commissionStep.getPaymentSource());
        }

        // Each tie-breaker applies only while the result is still 0 and both steps set that field;
        // a field that is null on either side is skipped. Steps equal in every compared field
        // therefore return 0, and a TreeSet keeps only one of them.
        if (compare == 0 && days != null && commissionStep.getDays() != null) {
            compare = days.compareTo(commissionStep.getDays());
        }

        if (compare == 0 && fromTime != null && commissionStep.getFromTime() != null) {
            compare = fromTime.compareTo(commissionStep.getFromTime());
        }

        if (compare == 0 && toTime != null && commissionStep.getToTime() != null) {
            compare = toTime.compareTo(commissionStep.getToTime());
        }

        return compare;

    }

    @Override
    public String toString() {
        return "CommissionStep{" +
                "sum=" + sum +
                ", percentValue=" + percentValue +
                ", fixedValue=" + fixedValue +
                ", min=" + min +
                ", max=" + max +
                ", fromTime=" + fromTime +
                ", toTime=" + toTime +
                ", days=" + days +
                ", pSource=" + paymentSource +
                '}';
    }
}
