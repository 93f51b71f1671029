package ru.torteza.srv.api.card;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Данные об операции проведения карт.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CardOperation", namespace = "http://vendor.example")
public class CardOperation implements Serializable {

	/**
	 * Changing this value breaks deserialization of previously serialized instances.
	 */
	static final long serialVersionUID = 4396618656469120307L;

	/**
	 * Товар.
	 */
	@XmlElement(name = "cover")
	private CardCover cover;

	/**
	 * Уникальный идентификатор операции с картой.
	 */
	@XmlAttribute(name = "cid")
	private long cid;

	
	/**
	 * Card serial number, written as the XML attribute "serial".
	 */
	@XmlAttribute(name = "serial")
	private String serial;	
	
	
	
	/**
	 * PIN1.
	 */
	@XmlAttribute(name = "pin1")
	private String pin1;

	/**
	 * PIN2.
	 */
	@XmlAttribute(name = "pin2")
	private String pin2;

	/**
	 * Needed by JAXB for unmarshalling. With FIELD access, values go straight into the fields,
	 * since there are no setters.
	 */
	public CardOperation() {
	}

	/**
	 * Конструктор для простой инициализации объекта всеми обязательными полями
	 * 
	 * @param cover данные о товаре
	 * @param cid идентификатор операции с картой
	 * @param serial серийный номер карты
	 * @param pin1 пин-код 1
	 * @param pin2 пин-код 2
	 */
	public CardOperation(CardCover cover, long cid, String serial, String pin1, String pin2) {
		// Nothing is checked here. Any argument may be null, and cid may be 0.
		this.cover = cover;
		this.cid = cid;
		this.serial = serial;
		this.pin1 = pin1;
		this.pin2 = pin2;
	}

	/**
	 * Возвращает описание карточки.
	 * 
	 * @return cardCover описание карты
	 */
	public CardCover getCover() {
		return cover;
	}

	/**
	 * 
	 * Геттер для СИД операции продажи.
	 */
	public long getCid() {
		return cid;
	}

	/**
	 * Геттер для PIN1.
	 */
	public String getPin1() {
		return pin1;
	}

	/**
	 * Геттер для PIN2.
	 */
	public String getPin2() {
		return pin2;
	}

	/**
	 * 
	 * Серийный номер карты
	 */
	public String getSerial() {
		return serial;
	}

	@Override
	public String toString() {
		return new StringBuilder("CardOperation[good=").append(cover).append(",cid=").append(cid).append(",serial=")
				.append(serial).append(",pin1=").append(pin1).append(",pin2=").append(pin2).append("]").toString();
	}
}
