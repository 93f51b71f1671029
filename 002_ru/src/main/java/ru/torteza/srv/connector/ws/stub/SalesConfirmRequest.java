/*
 * Wraps SalesConfirmStub entries so a set of sale confirmations can be sent in one web service
 * message, with JAXB binding the array directly. The class has no behaviour beyond access and a
 * debug string.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of sale confirmations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "salesConfirmRequest")
public class SalesConfirmRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each confirmation is written as its own confirms element, and a null array writes none.
     */
    @XmlElement(name = "confirms")
    private SalesConfirmStub[] confirms;

    public SalesConfirmRequest() {
    }

    public SalesConfirmStub[] getConfirms() {
        return confirms;
    }

    public void setConfirms(SalesConfirmStub[] confirms) {
        this.confirms = confirms;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each confirmation, or null for a null array.
        return "SalesConfirmRequest{" + "confirms=" + java.util.Arrays.toString(confirms) + '}';
    }
}
