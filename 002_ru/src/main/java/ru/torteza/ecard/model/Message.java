/*
 * JAXB binding of a MESSAGE element: @XmlValue on the setter stores the element's text content as
 * value; no attributes are bound.
 */
package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * Text of a message shown on the display.
 */
@XmlRootElement(name = "MESSAGE")
public class Message {

    private String value;

    public String getValue() {
        return value;
    }

    @XmlValue
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Message{" + "value=" + value + '}';
    }
}
