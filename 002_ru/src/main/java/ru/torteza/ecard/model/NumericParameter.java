/*
 * JAXB binding of a NUMERIC_PARAMETER element. Type, Name and Value are read from attributes
 * through the annotated setters and kept as strings.
 */
package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A number shown on the display, such as the series or systematic number of a card.
 */
@XmlRootElement(name = "NUMERIC_PARAMETER")
public class NumericParameter {

    private String type;
    private String name;
    /**
     * Kept as text, so a value that is not a number is still accepted here; any conversion is left
     * to the caller.
     */
    private String value;

    public String getType() {
        return type;
    }

    @XmlAttribute(name = "Type")
    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    @XmlAttribute(name = "Name")
    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    @XmlAttribute(name = "Value")
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "NumericParameter{" + "type=" + type + ", " + "name=" + name + ", " + "value=" + value + '}';
    }
}
