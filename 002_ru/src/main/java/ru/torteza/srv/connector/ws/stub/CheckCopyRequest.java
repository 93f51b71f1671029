/*
 * JAXB request naming a paid operation by its numeric id and a PIN string, both as attributes of
 * checkCopyRequest.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Request for a copy of a paid operation, by its id and PIN.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "checkCopyRequest")
public class CheckCopyRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A long, so operation ids beyond the int range carry through; an unset id is 0.
     */
    @XmlAttribute(name = "idOperation")
    private long idOperation;

    @XmlAttribute(name = "pin")
    private String pin;

    public CheckCopyRequest() {
    }

    public long getIdOperation() {
        return idOperation;
    }

    public void setIdOperation(long idOperation) {
        this.idOperation = idOperation;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public String toString() {
        // The PIN appears in plain form in this text, so anything that prints the request prints
        // the PIN too.
        return "CheckCopyRequest{" + "idOperation=" + idOperation + ", pin=" + pin + '}';
    }
}
