/*
 * JAXB binding of a COMPOUND_PARAMETER element. Type and Name come from attributes, and each
 * SUB_PARAMETER child becomes one SubParameter in the list. The annotations sit on the setters, so
 * JAXB fills the fields through them.
 */
package ru.torteza.ecard.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A parameter shown on the display with the lines that make it up.
 */
@XmlRootElement(name = "COMPOUND_PARAMETER")
public class CompoundParameter {

    private String type;
    private String name;
    /**
     * Null until setSubParameter is called, so getSubParameter can return null rather than an
     * empty list.
     */
    private ArrayList<SubParameter> subParameter;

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

    public ArrayList<SubParameter> getSubParameter() {
        return subParameter;
    }

    @XmlElement(name = "SUB_PARAMETER")
    public void setSubParameter(ArrayList<SubParameter> subParameter) {
        this.subParameter = subParameter;
    }

    @Override
    public String toString() {
        return "CompoundParameter{" + "type=" + type + ", name=" + name + ", subParameter=" + subParameter + '}';
    }
}
