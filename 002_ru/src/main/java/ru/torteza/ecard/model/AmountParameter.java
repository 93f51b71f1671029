package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An amount shown on the display or sent with a request, such as the minimum, maximum or step of a payment.
 */
@XmlRootElement(name = "AMOUNT_PARAMETER")
public class AmountParameter {

    private String type;
    private String name;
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
        return "AmountParameter{" + "type=" + type + ", " + "name=" + name + ", " + "value=" + value + '}';
    }
}
