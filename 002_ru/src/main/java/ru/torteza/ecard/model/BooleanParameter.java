/*
 * JAXB mapping of a BOOLEAN_PARAMETER element whose attributes Type, StringValue and Value are
 * kept as raw strings. The annotations sit on the setters, so unmarshalling fills the fields
 * through them.
 */
package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BOOLEAN_PARAMETER")
public class BooleanParameter {

    private String type;
    private String stringValue;
    /**
     * Despite the class name, Value is a String, so callers must compare its text themselves; an
     * absent attribute leaves it null.
     */
    private String Value;

    public String getType() {
        return type;
    }

    @XmlAttribute(name = "Type")
    public void setType(String type) {
        this.type = type;
    }

    public String getStringValue() {
        return stringValue;
    }

    @XmlAttribute(name = "StringValue")
    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getValue() {
        return Value;
    }

    @XmlAttribute(name = "Value")
    public void setValue(String Value) {
        this.Value = Value;
    }

    @Override
    public String toString() {
        return "BooleanParameter{" + "type=" + type + ", stringValue=" + stringValue + ", Value=" + Value + '}';
    }
}
