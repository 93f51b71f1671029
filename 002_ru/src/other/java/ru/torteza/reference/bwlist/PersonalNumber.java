/*
 * Describes one black- or white-list entry: list type, service id, personal number, optional
 * commission rate and optional service type id, bound to XML by JAXB field access. The
 * four-argument constructor validates its input, while the no-argument one lets JAXB fill the
 * fields directly; serviceTypeId is not taken by the constructor and is set through its setter or
 * from the stid attribute.
 */
package ru.torteza.reference.bwlist;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.service.comission.Commission;

/**
 * Элемент белого/черного списка
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PersonalNumber")
public class PersonalNumber implements Serializable {

    static final long serialVersionUID = 1286502202071864338L;

    /**Тип списка*/
    @XmlAttribute(name = "type")
    private PersonalNumberType type;
    
    /**id услуги*/
    @XmlAttribute(name = "sid")
    private int service;
    
    /**личный номер*/
    @XmlAttribute(name = "num")
    private String number;
    
    /**ставка комиссии*/
    @XmlElement(name = "comm")
    private Commission commission;
    /**
     * Boxed Short, so an entry without a stid attribute keeps null here instead of 0.
     */
    @XmlAttribute(name = "stid")
    private Short serviceTypeId;
    
    /**
     * Конструктор; для белого списка ставка комиссии обязательна
     */
    public PersonalNumber(PersonalNumberType type, int service, String number, Commission commission) {
        //проверки
        if (type == null) {
            throw new IllegalArgumentException("Нуждаюсь в типе номера");
        }
        // Only null is rejected; an empty number string is accepted.
        if (number == null) {
            throw new IllegalArgumentException("Нуждаюсь в номере");
        }
        // Commission is required only for White entries: new PersonalNumber(Black, 7, "123", null)
        // succeeds, while the same call with White throws IllegalArgumentException.
        if (type == PersonalNumberType.White && commission == null) {
            throw new IllegalArgumentException("Нуждаюсь в ставке комиссии");
        }
        this.type = type;
        // service is a primitive int and is not checked, so 0 or negative ids pass.
        this.service = service;
        this.number = number;
        this.commission = commission;
    }

    /**
     * Конструктор
     */
    public PersonalNumber() {
    }

    /**
     * Возвращает ставку комиссии
     */
    public Commission getCommission() {
        return commission;
    }

    /**
     * Возвращает личный номер абонента
     */
    public String getNumber() {
        return number;
    }

    /**
     * Возвращает идентификатор услуги
     */
    public int getService() {
        return service;
    }

    /**
     * Возвращает тип записи
     */
    public PersonalNumberType getType() {
        return type;
    }

    public Short getServiceTypeId() {
        return serviceTypeId;
    }

    public void setServiceTypeId(Short serviceTypeId) {
        this.serviceTypeId = serviceTypeId;
    }

    @Override
    public String toString() {
        return "PersonalNumber{" +
                "type=" + type +
                ", service=" + service +
                ", number=" + number +
                ", commission=" + commission +
                ", serviceTypeId=" + serviceTypeId +
                '}';
    }
}
