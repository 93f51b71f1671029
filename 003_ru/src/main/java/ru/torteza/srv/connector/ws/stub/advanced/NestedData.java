/*
 * A named group of child records: an id attribute and a list of Data. Each Data may hold a
 * NestedData again, so the answer forms a tree.
 */
package ru.torteza.srv.connector.ws.stub.advanced;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named list of records inside a server answer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "advNestedData")
public class NestedData implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "id")
    private String id;

    /**
     * Each data child element becomes one Data, in document order.
     */
    @XmlElement(name = "data")
    private List<Data> data;

    public NestedData() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "NestedData{" + "id=" + id + ", data=" + data + '}';
    }
}
