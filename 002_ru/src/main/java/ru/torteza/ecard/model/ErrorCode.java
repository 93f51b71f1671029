package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * Code of the error the card service reports, as a hexadecimal text such as 0x1A.
 */
@XmlRootElement(name = "ERROR_CODE")
public class ErrorCode {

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
        return "ErrorCode{" + "value=" + value + '}';
    }
}
