/*
 * JAXB type carrying the server's answer on one encashment: the id as an int attribute and a
 * status code as a short attribute.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Result of a remote encashment: the money collection id and the processing status.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EncashmentResult")
public class EncashmentResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An unset id marshals as 0.
     */
    @XmlAttribute(name = "id")
    private int id;

    /**
     * The status is a bare number that nothing here maps to a meaning, and an absent attribute
     * reads as 0.
     */
    @XmlAttribute(name = "status")
    private short status;

    public EncashmentResult() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public short getStatus() {
        return status;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "EncashmentResult{" + "id=" + id + ", status=" + status + '}';
    }
}
