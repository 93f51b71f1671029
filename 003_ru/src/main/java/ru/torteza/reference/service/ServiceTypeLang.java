/*
 * Carries one language's name, invitation and description for a service type, bound by JAXB as XML
 * attributes through its fields. The objects cannot be changed after construction because there
 * are no setters. ServiceType keeps these objects as the values of its langs map.
 */
package ru.torteza.reference.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceTypeLang")
public class ServiceTypeLang implements Serializable{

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
	}

	/**
	 * Leaves desc null; only the four-argument constructor sets it.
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
		// The desc field is not included in the output.
		return "ServiceTypeLang{" + "lang=" + lang + ", name=" + name + ", invitation=" + invitation + '}';
	}

	
}
