/*
 * JAXB wrapper carrying an array of cashback card activation statuses as repeated statuses
 * elements of cbcStatusRequest.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.srv.api.cbc.CbcStatus;

/**
 * Request wrapper of cashback card activation statuses.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cbcStatusRequest")
public class CbcStatusRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The setter keeps the caller's array, so changes made to it after setting show up when the
     * request is marshalled.
     */
    @XmlElement(name = "statuses")
    private CbcStatus[] statuses;

    public CbcStatusRequest() {
    }

    public CbcStatus[] getStatuses() {
        return statuses;
    }

    public void setStatuses(CbcStatus[] statuses) {
        this.statuses = statuses;
    }

    @Override
    public String toString() {
        return "CbcStatusRequest{" + "statuses=" + java.util.Arrays.toString(statuses) + '}';
    }
}
