/*
 * Holds one user record that JAXB maps to and from XML by reading and writing fields directly,
 * each field as an attribute under a short name, and that also supports Java serialization.
 */
package ru.torteza.reference.point;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SecretMenuUser")
public class ServerUser implements Serializable
{
	private static final long serialVersionUID = 8522484337591324660L;

	/**
	 * With FIELD access, JAXB sets id and accessList directly when unmarshalling, so they need no
	 * setters, and Java code can only read them.
	 */
	@XmlAttribute(name = "id")
	private short id;
	@XmlAttribute(name = "role")
	private String role;
	@XmlAttribute(name = "login")
	private String login;
	/**
	 * Some XML attribute names differ from the field names: password is written as pass,
	 * collectorPassword as cpass and accessList as access.
	 */
	@XmlAttribute(name = "pass")
	private String password;
	@XmlAttribute(name = "fio")
	private String fio;
	/**
	 * Stays false when the attribute is absent from the XML, because unmarshalling leaves the
	 * initialized field untouched.
	 */
	@XmlAttribute(name = "showBalance")
	private boolean showBalance = false;
	@XmlAttribute(name = "access")
	private String accessList; //список разрешенных разделов
	@XmlAttribute(name = "cpass")
	private String collectorPassword;

	public boolean isShowBalance()
	{
		return showBalance;
	}

	public void setShowBalance(boolean showBalance)
	{
		this.showBalance = showBalance;
	}

	public short getId()
	{
		return id;
	}

	public String getFio()
	{
		return fio;
	}

	public void setFio(String fio)
	{
		this.fio = fio;
	}

	public String getLogin()
	{
		return login;
	}

	public void setLogin(String login)
	{
		this.login = login;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getRole()
	{
		return role;
	}

	public void setRole(String role)
	{
		this.role = role;
	}

	public String getAccessList()
	{
		return accessList;
	}

	public String getCollectorPassword()
	{
		return collectorPassword;
	}

	public void setCollectorPassword(String collectorPassword)
	{
		this.collectorPassword = collectorPassword;
	}

	@Override
	public String toString()
	{
		// Appends every field in declaration order, and null strings appear as null.
		final StringBuilder sb = new StringBuilder("ServerUser{");
		sb.append("id=").append(id);
		sb.append(", role=").append(role);
		sb.append(", login=").append(login);
		sb.append(", password=").append(password);
		sb.append(", fio=").append(fio);
		sb.append(", showBalance=").append(showBalance);
		sb.append(", accessList=").append(accessList);
		sb.append(", collectorPassword=").append(collectorPassword);
		sb.append('}');
		return sb.toString();
	}
}
