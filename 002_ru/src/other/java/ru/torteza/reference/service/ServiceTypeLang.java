/*
 * Holds one language version of a service type's name, invitation and description, each bound to
 * an XML attribute named like its field. Instances are filled by JAXB through the no-argument
 * constructor or by one of the two other constructors, and they offer only getters.
 */
package ru.torteza.reference.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Локализация вида услуги
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceTypeLang")
public class ServiceTypeLang implements Serializable {

    static final long serialVersionUID = 2570599781851724224L;

    @XmlAttribute(name = "lang")
    private String lang;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "invitation")
    private String invitation;

    @XmlAttribute(name = "desc")
    private String desc;

    public ServiceTypeLang() {
        // empty
    }

    /**
     * Leaves desc null; use the four-argument constructor when a description is known.
     */
    public ServiceTypeLang(String lang, String name, String invitation) {
        this.lang = lang;
        this.name = name;
        this.invitation = invitation;
    }

    public ServiceTypeLang(String lang, String name, String invitation, String desc) {
        this.lang = lang;
        this.name = name;
        this.invitation = invitation;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public String getLang() {
        return lang;
    }

    public String getInvitation() {
        return invitation;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        // desc is left out of this text, so two objects that differ only in description print the
        // same.
        return "ServiceTypeLang{" +
                "lang=" + lang +
                ", name=" + name +
                ", invitation=" + invitation +
                '}';
    }
}
