/*
 * Snapshot of a modem's state, bound by JAXB field access: op is a nested element and every other
 * instance field is an XML attribute. Lombok generates getters for all instance fields but setters
 * only where annotated, so balance and operator can be set only through a constructor or by JAXB.
 */
package ru.torteza.srv.api.modem;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@lombok.Getter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModemState")
public class ModemState implements Serializable {

	static final long serialVersionUID = -2637186000272930093L;

	@XmlAttribute(name = "balance")
	private Integer balance;

	@lombok.Setter
	@XmlAttribute(name = "signal")
	private int signalLevel;

	@XmlElement(name = "op")
	private Operator operator;

	@lombok.Setter
	@XmlAttribute(name = "imei")
	private long imei;

	@lombok.Setter
	@XmlAttribute(name = "imsi")
	private long imsi;

	@lombok.Setter
	@XmlAttribute(name = "lac")
	private String lac;

	@lombok.Setter
	@XmlAttribute(name = "cid")
	private String cid;

	@lombok.Setter
	@XmlAttribute(name = "phone")
	private String phone;

	@lombok.Setter
	@XmlAttribute(name = "iccid")
	private String iccid;

	public ModemState() {
	}

	/**
	 * Leaves everything but balance and signalLevel unset: operator and the strings stay null, and
	 * imei and imsi stay 0.
	 */
	public ModemState(Integer balance, int signalLevel) {
		this.balance = balance;
		this.signalLevel = signalLevel;
	}

	public ModemState(Integer balance, int signalLevel, Operator operator, String lac, String cid, String phone) {
		this.balance = balance;
		this.signalLevel = signalLevel;
		this.operator = operator;
		this.lac = lac;
		this.cid = cid;
		this.phone = phone;
	}

	@Override
	public String toString() {
		return "ModemState{" +
				"balance=" + balance +
				", signalLevel=" + signalLevel +
				", operator=" + operator +
				", imei=" + imei +
				", imsi=" + imsi +
				", lac=" + lac +
				", cid=" + cid +
				", phone=" + phone +
				", iccid=" + iccid +
				'}';
	}

}
