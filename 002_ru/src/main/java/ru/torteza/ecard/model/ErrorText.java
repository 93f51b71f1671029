/*
 * JAXB binding of an ERROR_TEXT element: @XmlValue on the setter puts the element's text content
 * into value, and no attributes are read.
 */
package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * Text of the error the card service reports.
 */
@XmlRootElement(name = "ERROR_TEXT")
public class ErrorText {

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
        return "ErrorText{" + "value=" + value + '}';
    }
}
