/*
 * Describes one operating system service found on the workstation by name, description and driver
 * file, written as the XML attributes name, desc and drv. EnvRiskFactors holds an array of these.
 */
package ru.torteza.srv.api.security;

import java.io.File;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Объект сервиса системы на рабочей станции
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemService")
public class SystemService {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "desc")
  private String description;
  @XmlAttribute(name = "drv")
  private File driver;

  /**
   * JAXB creates instances with this constructor and then sets the fields directly.
   */
  public SystemService(){}
  public SystemService(String name, String description, File driver) {
    this.name = name;
    this.description = description;
    this.driver = driver;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public File getDriver() {
    return driver;
  }

  @Override
  public String toString() {
    return "SystemService{" + "name=" + name +
        ", description=" + description +
        ", driver=" + driver + '}';
  }
}
