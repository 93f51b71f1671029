/*
 * Holds one string pair bound by JAXB field access to the XML attributes "key" and "value"; JAXB
 * creates it through the no-argument constructor, and toString prints both values.
 */
package ru.torteza.srv;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A key and value the server returns with a processed operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataItem")
public class DataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "key")
    private String key;

    @XmlAttribute(name = "value")
    private String value;

    /**
     * JAXB needs this public no-argument constructor to create instances when reading XML.
     */
    public DataItem() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "DataItem{" + "key=" + key + ", value=" + value + '}';
    }
}
