/*
 * Carries the OperationState values returned for a batch of operations, bound by JAXB straight
 * from its single array field. The class holds no logic beyond plain access and a debug string.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.operation.OperationState;

/**
 * Reply to a batch of operations: the state the server gave each.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "operationResult")
public class OperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each state is written as its own results element, and a null array writes none. Nothing here
     * ties an entry to a particular request.
     */
    @XmlElement(name = "results")
    private OperationState[] results;

    public OperationResult() {
    }

    public OperationState[] getResults() {
        return results;
    }

    public void setResults(OperationState[] results) {
        this.results = results;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each state, or null for a null array.
        return "OperationResult{" + "results=" + java.util.Arrays.toString(results) + '}';
    }
}
