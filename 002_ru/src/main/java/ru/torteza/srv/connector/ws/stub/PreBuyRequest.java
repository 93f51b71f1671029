/*
 * Sends a single OperationStub to be checked before it is paid, bound by JAXB as the XML type
 * PreBuyRequest. The class holds no logic beyond plain access and a debug string.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request to check a purchase before it is paid.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PreBuyRequest")
public class PreBuyRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One operation element; a null operation leaves it out.
     */
    @XmlElement(name = "operation")
    private OperationStub operation;

    public PreBuyRequest() {
    }

    public OperationStub getOperation() {
        return operation;
    }

    public void setOperation(OperationStub operation) {
        this.operation = operation;
    }

    @Override
    public String toString() {
        // Prints the operation through its own toString, or null.
        return "PreBuyRequest{" + "operation=" + operation + '}';
    }
}
