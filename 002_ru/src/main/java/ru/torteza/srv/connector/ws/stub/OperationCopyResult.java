/*
 * Carries the OperationCopy records found for a check-copy query back to the caller as one
 * JAXB-bound array. The class holds no logic beyond plain access and a debug string.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Reply with the operations found for a check copy.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "operationCopyResult")
public class OperationCopyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each record is written as its own operations element. An empty or null array means no
     * records are written.
     */
    @XmlElement(name = "operations")
    private OperationCopy[] operations;

    public OperationCopyResult() {
    }

    public OperationCopy[] getOperations() {
        return operations;
    }

    public void setOperations(OperationCopy[] operations) {
        this.operations = operations;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each record through OperationCopy.toString, or null for a null
        // array.
        return "OperationCopyResult{" + "operations=" + java.util.Arrays.toString(operations) + '}';
    }
}
