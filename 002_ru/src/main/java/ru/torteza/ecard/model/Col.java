/*
 * JAXB mapping of a COL element. Id, Align, Font and ColSpan come from attributes, and the cell
 * text comes from the element body through @XmlValue.
 */
package ru.torteza.ecard.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "COL")
public class Col {
    
    /**
     * JAXB converts the Id attribute to int. When the attribute is absent the field stays 0, which
     * cannot be told apart from an explicit Id of 0.
     */
    private int id;
    private String align;
    private String font;
    /**
     * ColSpan is a string, so any numeric use must parse it first.
     */
    private String colSpan;
    private String value;

    public int getId() {
        return id;
    }

    @XmlAttribute(name = "Id")
    public void setId(int id) {
        this.id = id;
    }

    public String getAlign() {
        return align;
    }

    @XmlAttribute(name = "Align")
    public void setAlign(String align) {
        this.align = align;
    }

    public String getFont() {
        return font;
    }

    @XmlAttribute(name = "Font")
    public void setFont(String font) {
        this.font = font;
    }

    public String getColSpan() {
        return colSpan;
    }

    @XmlAttribute(name = "ColSpan")
    public void setColSpan(String colSpan) {
        this.colSpan = colSpan;
    }

    public String getValue() {
        return value;
    }

    @XmlValue
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Col{" + "id=" + id + ", align=" + align + ", font=" + font + ", colSpan=" + colSpan + ", value=" + value + '}';
    }
}
