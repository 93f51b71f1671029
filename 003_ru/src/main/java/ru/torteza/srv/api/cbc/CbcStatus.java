/*
 * Serializable record of one cash-back card activation, bound to XML by field. The pin, the
 * activated flag and the activation number are attributes, and the card sum is an element.
 * Instances are built either by the XML binding through the no-arg constructor or by one of the
 * value constructors.
 */
package ru.torteza.srv.api.cbc;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

/**
 *
 * Данные о статусе активации карты.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CbcStatus")
public class CbcStatus implements Serializable {

	static final long serialVersionUID = 8135405031456748944L;

	/**
	 * pin-код
	 */
	@XmlAttribute(name = "pin")
	private String pin;

	/**
	 * карта активирована
	 */
	@XmlAttribute(name = "activated")
	private boolean activated;

	/**
	 * сид операции активации
	 */
	@XmlAttribute(name = "number")
	private Integer activationNumber;

	/**
	 * Сумма на карте
	 */
	@XmlElement(name = "sum")
	private Sum sum;

	/**
	 * This field has no annotation, but field access still binds it, by default as an element
	 * named sendTimeout. It stays null unless the five-argument constructor or the setter sets it.
	 */
	private Long sendTimeout;

	public CbcStatus() {
	}

	/**
	 * The int actNumber is boxed into the Integer field. This class has no getter for it.
	 */
	public CbcStatus(String pin, boolean activated, Sum sum, int actNumber) {
		this.pin = pin;
		this.activated = activated;
		this.sum = sum;
		this.activationNumber = actNumber;
	}

	/**
	 * Chains to the four-argument constructor, then stores the boxed timeout.
	 */
	public CbcStatus(String pin, boolean activated, Sum sum, int actNumber, long sendTimeout) {
		this(pin, activated, sum, actNumber);
		this.sendTimeout = sendTimeout;
	}

	public boolean isActivated() {
		return activated;
	}

	public String getPin() {
		return pin;
	}

	public Sum getSum() {
		return sum;
	}

	public Long getSendTimeout() {
		return sendTimeout;
	}

	public void setSendTimeout(Long sendTimeout) {
		this.sendTimeout = sendTimeout;
	}

	/**
	 * Omits activationNumber and sendTimeout.
	 */
	@Override
	public String toString() {
		return new StringBuilder("CbcStatus[pin=").append(pin).append(",activated=").append(activated).append(",sum=")
				.append(sum).append(']').toString();
	}

}
