/*
 * JAXB wrapper sending a batch of GroupOperationStub objects as repeated operations elements of
 * groupOperationRequest.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of a batch of group operations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "groupOperationRequest")
public class GroupOperationRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No copy is made, so the request sends whatever the array holds at the moment it is
     * marshalled.
     */
    @XmlElement(name = "operations")
    private GroupOperationStub[] operations;

    public GroupOperationRequest() {
    }

    public GroupOperationStub[] getOperations() {
        return operations;
    }

    public void setOperations(GroupOperationStub[] operations) {
        this.operations = operations;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each operation through its own toString, and prints null for a
        // null array.
        return "GroupOperationRequest{" + "operations=" + java.util.Arrays.toString(operations) + '}';
    }
}
