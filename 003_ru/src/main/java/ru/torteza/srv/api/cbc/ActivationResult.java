/*
 * Result of activating a cash-back card, bound to XML by field. The outcome code goes in the
 * "error" attribute, the operation id in "id" and the remaining balance in the "rest" element.
 * Instances are filled either by the XML binding or by the three-argument constructor, and are
 * only read after that.
 */
package ru.torteza.srv.api.cbc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

/**
 * 
 * Данные о результате активации.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivationResult")

public class ActivationResult {

    /**
     * результат активации карты
     */
    @XmlAttribute(name = "error")
    private ActivationResultType error;

    /**
     * сид операции активации
     */
    @XmlAttribute(name = "id")
    private int idOperation;

    /**
     * остаток на карте
     */
    @XmlElement(name = "rest")
    private Sum rest;

    /**
     * The XML binding needs this constructor; it then sets the fields directly.
     */
    public ActivationResult() {
    }

    public ActivationResult(ActivationResultType result, int idOperation, Sum rest) {
        this.error = result;
        this.idOperation = idOperation;
        this.rest = rest;
    }

    public ActivationResultType getError() {
        return error;
    }

    public int getIdOperation() {
        return idOperation;
    }

    /**
     * Returns a new Sum built from rest, not the stored object itself.
     */
    public Sum getRest() {
        return new Sum(rest);
    }

    @Override
    public String toString() {
        return new StringBuilder("[result:").append(error).append(",operation:").append(idOperation).append(",rest=")
                .append(rest).append("]").toString();
    }
}
