/*
 * Serializable value holder for the extra data of a cashless operation, bound to XML by JAXB
 * through its fields. The constructors cascade: the eight-argument form leaves currency null, the
 * nine-argument form also leaves card name and merchant null and card type and duration zero, and
 * the thirteen-argument form assigns everything. Apart from currency and the raw cheque, values
 * can only be set at construction. Most fields are written as XML attributes, some under shorter
 * names. The raw cheque text is kept out of XML entirely.
 */
package ru.torteza.operation;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Содержит дополнительные данные безналичной операции.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="CashlessData")
public class CashlessData implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * The no-argument constructor is what JAXB uses to create an instance before filling its
	 * fields on unmarshalling; all fields start null or zero.
	 */
	public CashlessData() {
	}

	/**
	 * Delegates with currency set to null.
	 */
	public CashlessData(String cardNumber, String client, String terminal, String dateTimeTransmission, String systemTransaction, String dateTimeLocalTransaction, String retrRefNumber, String authIdentResponse) {
		this(cardNumber, client, terminal, dateTimeTransmission, systemTransaction, dateTimeLocalTransaction, retrRefNumber, authIdentResponse, null);
	}

	/**
	 * Delegates with no card name or merchant, and with card type and duration set to zero.
	 */
	public CashlessData(String cardNumber, String client, String terminal, String dateTimeTransmission, String systemTransaction, String dateTimeLocalTransaction, String retrRefNumber, String authIdentResponse, String currency) {
		this(cardNumber, client, terminal, dateTimeTransmission, systemTransaction, dateTimeLocalTransaction, retrRefNumber, authIdentResponse, currency, null, 0, null, 0L);
	}

	public CashlessData(String cardNumber, String client, String terminal, String dateTimeTransmission, String systemTransaction, String dateTimeLocalTransaction, String retrRefNumber, String authIdentResponse, String currency, String cardName, /* Код типа карты */ int cardType, String merchant, /* Длительность операции */ long duration) {
		this.cardNumber = cardNumber;
		this.client = client;
		this.terminal = terminal;
		this.dateTimeTransmission = dateTimeTransmission;
		this.systemTransaction = systemTransaction;
		this.dateTimeLocalTransaction = dateTimeLocalTransaction;
		this.retrRefNumber = retrRefNumber;
		this.authIdentResponse = authIdentResponse;
		this.currency = currency;
		this.cardName = cardName;
		this.cardType = cardType;
		this.merchant = merchant;

		this.duration = duration;
	}
	
	@XmlAttribute(name = "cardNumber")
	private String cardNumber;
	@XmlAttribute(name = "client")
	private String client;
	@XmlAttribute(name = "terminal")
	private String terminal;
	@XmlAttribute(name = "dateTimeTransmission")
	private String dateTimeTransmission;
	@XmlAttribute(name = "systemTransaction")
	private String systemTransaction;
	@XmlAttribute(name = "dateTimeLocalTransaction")
	private String dateTimeLocalTransaction;
	@XmlAttribute(name = "retrRefNumber")
	private String retrRefNumber;
	@XmlAttribute(name = "authIdentResponse")
	private String authIdentResponse;
	/**
	 * It has no annotation, so with field access JAXB maps it as a child element named currency
	 * rather than as an attribute.
	 */
	private String currency;
	/**
	 * Card name and card type appear in XML under the short names cName and cType.
	 */
	@XmlAttribute(name = "cName")
	private String cardName;
	@XmlAttribute(name = "cType")
	private int cardType;
	@XmlAttribute(name = "merchant")
	private String merchant;
	@XmlAttribute(name = "duration")
	private long duration;

	/**
	 * It is excluded from XML but, not being a transient field, is still kept by Java
	 * serialization; it can only be set through setRawCheque.
	 */
	@XmlTransient
	private String rawCheque;

	
	public String getCardNumber() {
		return cardNumber;
	}
	
	public String getClient() {
		return client;
	}
	
	public String getTerminal() {
		return terminal;
	}
	
	public String getDateTimeTransmission() {
		return dateTimeTransmission;
	}
	
	public String getSystemTransaction() {
		return systemTransaction;
	}
	
	public String getDateTimeLocalTransaction() {
		return dateTimeLocalTransaction;
	}

	public String getRetrRefNumber() {
		return retrRefNumber;
	}
	
	public String getAuthIdentResponse() {
		return authIdentResponse;
	}

	public String getCurrency() {
		return currency;
	}
	
	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setRawCheque(String rawCheque) {
		this.rawCheque = rawCheque;
	}

	public String getRawCheque() {
		return rawCheque;
	}

	public String getCardName() {
		return cardName;
	}

	public int getCardType() {
		return cardType;
	}

	public String getMerchant() {
		return merchant;
	}

	public long getDuration() {
		return duration;
	}

	@Override
	public String toString() {
		// rawCheque is left out of this text.
		return "CashlessData{" + "cardNumber=" + cardNumber + ", client=" + client + ", terminal=" + terminal + ", dateTimeTransmission=" + dateTimeTransmission + ", systemTransaction=" + systemTransaction + ", dateTimeLocalTransaction=" + dateTimeLocalTransaction + ", retrRefNumber=" + retrRefNumber + ", authIdentResponse=" + authIdentResponse + ", currency=" + currency + ", cardName=" + cardName + ", cardType=" + cardType + ", merchant=" + merchant + ", duration=" + duration + '}';
	}
}
