/*
 * Binds a reply's "error" attribute to an int code and its "data" element to a map of string pairs
 * through JAXB field access; toString prints both.
 */
package ru.torteza.srv.api.request;

import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Reply to an online request: the error code (0 on success) and the data returned.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestResult")
public class RequestResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive int, so an absent error attribute leaves it at 0.
     */
    @XmlAttribute(name = "error")
    private int error;

    /**
     * Stays null when the reply has no data element.
     */
    @XmlElement(name = "data")
    private Map<String, String> data;

    public RequestResult() {
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "RequestResult{" + "error=" + error + ", data=" + data + '}';
    }
}
