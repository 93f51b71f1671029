/*
 * Wraps a batch of OperationStub payments so they can be sent in one web service message, with
 * JAXB binding the array field directly. The class has no behaviour beyond getters, setters and a
 * debug string.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of a batch of payment operations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "operationRequest")
public class OperationRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each operation is written as its own operations element, and a null array writes none.
     */
    @XmlElement(name = "operations")
    private OperationStub[] operations;

    public OperationRequest() {
    }

    public OperationStub[] getOperations() {
        return operations;
    }

    public void setOperations(OperationStub[] operations) {
        this.operations = operations;
    }

    @Override
    public String toString() {
        // Arrays.toString prints every operation, or null when the array is null.
        return "OperationRequest{" + "operations=" + java.util.Arrays.toString(operations) + '}';
    }
}
