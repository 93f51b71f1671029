/*
 * JAXB bean carrying a point's display name and receipt name for one language code, bound by field
 * to the lang, name and printName attributes.
 */
package ru.torteza.reference.point;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The name and receipt name of a point in one language.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PointLang")
public class PointLang implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "lang")
    private String lang;

    @XmlAttribute(name = "name")
    private String name;

    /**
     * Name printed on receipts, which may differ from the on-screen name.
     */
    @XmlAttribute(name = "printName")
    private String printName;

    /**
     * Empty constructor that JAXB needs when unmarshalling; all three fields start as null.
     */
    public PointLang() {
    }

    /**
     * Fills all three fields at once for building an entry in code; the arguments are stored as
     * given, nulls included.
     */
    public PointLang(String lang, String name, String printName) {
        this.lang = lang;
        this.name = name;
        this.printName = printName;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrintName() {
        return printName;
    }

    public void setPrintName(String printName) {
        this.printName = printName;
    }

    @Override
    public String toString() {
        return "PointLang{" + "lang=" + lang + ", name=" + name + ", printName=" + printName + '}';
    }
}
