/*
 * Pairs one OperationStub with a numeric cid so the two are confirmed together. The operation is
 * written as a child element and the cid as an attribute, with JAXB binding the fields directly.
 * The extra constructor fills both at once.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Confirmation of one card sale: the payment and the card operation id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "salesConfirm")
public class SalesConfirmStub implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "operation")
    private OperationStub operation;

    /**
     * A long, so it holds values beyond the int range; as a primitive it is 0 when unset.
     */
    @XmlAttribute(name = "cid")
    private long cid;

    public SalesConfirmStub() {
    }

    /**
     * Stores the given operation reference as is, with no copy and no null check.
     */
    public SalesConfirmStub(OperationStub operation, long cid) {
        this.operation = operation;
        this.cid = cid;
    }

    public OperationStub getOperation() {
        return operation;
    }

    public void setOperation(OperationStub operation) {
        this.operation = operation;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    @Override
    public String toString() {
        // Prints the operation through its own toString, or null.
        return "SalesConfirmStub{" + "operation=" + operation + ", cid=" + cid + '}';
    }
}
