/*
 * Holds the result of looking up an operation: a state code, a processing time, an operation id
 * and a service string. All four are XML attributes bound through JAXB field access, and the class
 * is also Serializable. There is only the implicit no-arg constructor, which JAXB uses, and
 * callers fill the object through the setters.
 */
package ru.torteza.srv.api.oth;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FindOperationResult")
public class FindOperationResult implements Serializable {

    /**
     * As a primitive int, state is always written and reads back as 0 when the attribute is
     * absent.
     */
    @XmlAttribute(name = "state")
    private int state;

    @XmlAttribute(name = "time")
    private Date timeProcess;

    /**
     * The id is a boxed Long so it can be absent. When it is null, the "id" attribute is omitted,
     * and getIdOperation returns null, so unboxing the result into a long throws
     * NullPointerException.
     */
    @XmlAttribute(name = "id")
    private Long idOperation;

    @XmlAttribute(name = "service")
    private String service;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Date getTimeProcess() {
        return timeProcess;
    }

    public void setTimeProcess(Date timeProcess) {
        this.timeProcess = timeProcess;
    }

    public Long getIdOperation() {
        return idOperation;
    }

    public void setIdOperation(Long idOperation) {
        this.idOperation = idOperation;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    @Override
    public String toString() {
        return "FindOperationResult{" +
                "state=" + state +
                ", timeProcess=" + timeProcess +
                ", idOperation=" + idOperation +
                ", service=" + service +
                '}';
    }
}
