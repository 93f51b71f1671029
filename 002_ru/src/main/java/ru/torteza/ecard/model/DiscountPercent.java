/*
 * JAXB mapping of a DISCOUNT_PERCENT element: the Name attribute, plus the element text, which
 * JAXB converts to an int.
 */
package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "DISCOUNT_PERCENT")
public class DiscountPercent {
    
    private String name;
    /**
     * Because this is an int, a missing value stays 0.
     */
    private int value;

    public String getName() {
        return name;
    }

    @XmlAttribute(name = "Name")
    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    @XmlValue
    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "DiscountPercent{" + "name=" + name + ", value=" + value + '}';
    }
}
