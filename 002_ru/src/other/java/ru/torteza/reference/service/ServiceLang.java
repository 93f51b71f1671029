/*
 * Holds one language version of a service's texts: a language code, a display name, a receipt
 * name, a print text and a warning. Values come in through the five-argument constructor, or
 * through JAXB after the no-argument constructor. JAXB fills the fields directly, reading lang,
 * name and pname from attributes and the print text and warning from child elements.
 */
package ru.torteza.reference.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Описывает сериализуемую локализацию услуги
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceLang")
public class ServiceLang implements Serializable {
    private static final long serialVersionUID = 234089861576302126L;

    @XmlAttribute(name = "lang")
    private String lang;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "pname")
    private String pname;

    /**
     * Mapped to the element "text" rather than to the field name, so renaming the field leaves the
     * XML unchanged.
     */
    @XmlElement(name = "text")
    private String printText;

    @XmlElement(name = "warning")
    private String warning;

    /**
     * Constructor.
     */
    public ServiceLang() {
        // empty
    }

    /**
     * Constructor.
     *
     * @param lang  lang code
     * @param name  name lang of service
     * @param pname name lang service in receipt
     * @param ptext print lang
     * @param warn  service warning
     */
    public ServiceLang(String lang, String name, String pname, String ptext, String warn) {
        this.lang = lang;
        this.name = name;
        this.pname = pname;
        this.printText = ptext;
        this.warning = warn;
    }

     public String getLang() {
        return lang;
    }

    public String getName() {
        return name;
    }

    public String getPname() {
        return pname;
    }

    public String getPrintText() {
        return printText;
    }

    public String getWarning() {
        return warning;
    }

    @Override
    public String toString() {
        // Only lang and name appear here; the receipt name, print text and warning are left out.
        return "Lang[lang=" + lang + ",name=" + name + "]";
    }

}
