/*
 * Carries the result of an activation: an ActivationResultType written as the error attribute, an
 * operation id attribute, and a remaining Sum as the rest element.
 */
package ru.torteza.srv.api.cbc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.cash.Sum;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="ActivationResult")
public class ActivationResult {
    @XmlAttribute(name = "error")
    private ActivationResultType error;

    @XmlAttribute(name = "id")
    private int idOperation;

    @XmlElement(name = "rest")
    private Sum rest;

    public ActivationResult(){}

    public ActivationResult(ActivationResultType error, int idOperation, Sum rest) {
        this.error = error;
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
     * Unlike the other getters, this builds a new Sum from the stored one instead of returning the
     * field, so callers never get the field's own object.
     */
    public Sum getRest() {
        return new Sum(rest);
    }

    @Override
    public String toString() {
        return "[result:"+error+",operation:"+idOperation+",rest="+rest+"]";
    }
}
