/*
 * JAXB binding of one SUB_PARAMETER element inside a compound parameter. Its Type and Name
 * attributes reach the fields through the annotated setters, and it carries no value of its own.
 */
package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One line of a compound parameter.
 */
@XmlRootElement(name = "SUB_PARAMETER")
public class SubParameter {

    private String type;
    private String name;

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

    @Override
    public String toString() {
        return "SubParameter{" + "type=" + type + ", " + "name=" + name + '}';
    }
}
