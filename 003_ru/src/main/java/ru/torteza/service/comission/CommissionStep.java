/*
 * Holds one tier of a commission: the threshold sum it applies from, its percent and fixed part,
 * optional min and max limits, an optional time window with days, and a payment source. Commission
 * keeps steps in a TreeSet, so compareTo decides both their order and which steps count as
 * duplicates. The setters used by the constructor require a non-null sum and a percent from 0 to
 * 100. JAXB's field access fills the fields without these checks.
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
public class CommissionStep implements Serializable, Comparable<CommissionStep> {
	static final long serialVersionUID = -1441817480015978272L;
	@XmlElement(name = "sum")
	private Sum sum;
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
		this.setSum(sum);
		this.setPercentValue(percentValue);
		this.setFixedValue(fixedValue);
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
		// Both ends are allowed: 0 and 100 pass, while -0.1 or 100.5 throw
		// IllegalArgumentException.
		if (percentValue < 0 || percentValue > 100)
			throw new IllegalArgumentException("Неверное значение % комиссии");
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
		if (sum == null)
			throw new IllegalArgumentException("Сумма степа не может быть нулевой");
		this.sum = sum;
	}

	/**
	 * Payment source decides first only when both sources are set and differ; for example, source
	 * a with sum 500 sorts before source b with sum 10. Otherwise the sums decide, which needs
	 * this step's sum to be non-null. Days, start time and end time then break ties in that order,
	 * each only when it is set on both sides. So two steps with equal sums and days 1 versus null
	 * compare as 0, and a TreeSet keeps only one of them.
	 */
	@Override
	public int compareTo(CommissionStep commissionStep) {
		int compare;
		if (this.paymentSource != null && commissionStep.getPaymentSource() != null
		        && !this.paymentSource.equals(commissionStep.getPaymentSource())) {
			compare = this.paymentSource.compareTo(commissionStep.getPaymentSource());
		} else {
			compare = this.sum.compareTo(commissionStep.getSum());
		}
		if (compare == 0 && this.days != null && commissionStep.getDays() != null)
			compare = this.days.compareTo(commissionStep.getDays());
		if (compare == 0 && this.fromTime != null && commissionStep.getFromTime() != null)
			compare = this.fromTime.compareTo(commissionStep.getFromTime());
		if (compare == 0 && this.toTime != null && commissionStep.getToTime() != null)
			compare = this.toTime.compareTo(commissionStep.getToTime());
		return compare;
	}

	@Override
	public String toString() {
		return "CommissionStep{" + "sum=" + sum + ", percentValue=" + percentValue + ", fixedValue=" + fixedValue
		        + ", min=" + min + ", max=" + max + ", fromTime=" + fromTime + ", toTime=" + toTime + ", days=" + days
		        + ", pSource=" + paymentSource + '}';
	}
}
