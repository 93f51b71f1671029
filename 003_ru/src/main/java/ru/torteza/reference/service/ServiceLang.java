/*
 * Holds one language's texts for a service, read and written by JAXB straight from its fields:
 * lang, name and pname become XML attributes, and the print text and warning become child
 * elements. An object is either created empty for JAXB to fill, or filled in full through the
 * five-argument constructor. There are no setters, so values stay as they were first set.
 */
package ru.torteza.reference.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceLang")
public class ServiceLang implements Serializable{
	private static final long serialVersionUID = 234089861576302126L;

	@XmlAttribute(name = "lang")
	private String lang;
	@XmlAttribute(name = "name")
	private String name;
        @XmlAttribute(name = "pname")
        private String pname;
        @XmlElement(name = "text")
        private String printText;
        @XmlElement(name = "warning")
        private String warning;

	public ServiceLang() {
	}

    public ServiceLang(String lang, String name, String pname, String printText, String warning) {
	this.lang = lang;
	this.name = name;
        this.pname = pname;
        this.printText = printText;
        this.warning = warning;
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
        // Only lang and name are printed; pname, the print text and the warning are left out.
        return "Lang[lang=" + lang + ",name=" + name + "]";
    }
	
}
