/*
 * Holds one day-closing report (a state code, a point id, slip text, report time and string
 * attributes) as an XML-bindable, serializable value that offers getters but no setters.
 */
package ru.torteza.reference.pos;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CloseDayReport")
public class CloseDayReport implements Serializable {

	private static final long serialVersionUID = -6642524976229312953L;

	private int state;
	private String posId;
	private String slip;
	private Date timeReport;
	private Map<String, String> attributes;

	/**
	 * No-arg constructor for JAXB, which with FIELD access fills the fields directly, since the
	 * class has no setters.
	 */
	public CloseDayReport() {
	}

	/**
	 * Parameter order puts timeReport before slip, unlike the field order; the attributes map is
	 * stored by reference, so the caller's later changes show through.
	 */
	public CloseDayReport(int state, String posId, Date timeReport,
			String slip, Map<String, String> attributes) {
		this.state = state;
		this.posId = posId;
		this.timeReport = timeReport;
		this.slip = slip;
		this.attributes = attributes;
	}

	public int getState() {
		return state;
	}

	public String getPosId() {
		return posId;
	}

	public Date getTimeReport() {
		return timeReport;
	}

	public String getSlip() {
		return slip;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		// Leaves out slip and attributes.
		return "CloseDayReport{" + "state=" + state + ", posId='" + posId + '\''
				+ ", timeReport=" + timeReport + '}';
	}
}
