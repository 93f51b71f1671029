/*
 * The transport form of an input element. Its six attributes are bound by JAXB, and WSUtils copies
 * them to and from the terminal's own InputElement. It carries only strings and the flags and
 * checks nothing itself, so the code that fills it decides what is valid.
 */
package ru.torteza.srv.connector.ws.stub.advanced;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An input element (key, value and their titles) as it travels to and from the server.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "advInputElement")
public class InputElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * WSUtils.stubToInputElements uses this key as the map key, so when two elements share a key
     * only the later value is kept.
     */
    @XmlAttribute(name = "key")
    private String key;

    @XmlAttribute(name = "keyTitle")
    private String keyTitle;

    @XmlAttribute(name = "value")
    private String value;

    @XmlAttribute(name = "valueTitle")
    private String valueTitle;

    @XmlAttribute(name = "originalValue")
    private String originalValue;

    /**
     * An Integer, so an absent attribute stays null. WSUtils turns null into 0 when it builds the
     * terminal's element.
     */
    @XmlAttribute(name = "flags")
    private Integer flags;

    public InputElement() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKeyTitle() {
        return keyTitle;
    }

    public void setKeyTitle(String keyTitle) {
        this.keyTitle = keyTitle;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueTitle() {
        return valueTitle;
    }

    public void setValueTitle(String valueTitle) {
        this.valueTitle = valueTitle;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    @Override
    public String toString() {
        return "InputElement{" + "key=" + key + ", keyTitle=" + keyTitle + ", value=" + value + ", valueTitle=" + valueTitle + ", originalValue=" + originalValue + ", flags=" + flags + '}';
    }
}
