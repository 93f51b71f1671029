/*
 * Holds one system service's name, description and driver file as XML attributes, used as entries
 * of the services list in EnvRiskFactors. Values are set once through the constructor and only
 * read afterwards through the getters.
 */
package ru.torteza.srv.api.security;

import java.io.File;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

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
     * Needed for JAXB, which fills the fields directly; otherwise all three stay null.
     */
    public SystemService() {
    }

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
        // A missing driver or name is appended as the text null rather than failing.
        return new StringBuilder("SystemService{").
                append("name=").
                append(name).
                append(", description=").
                append(description).
                append(", driver=").
                append(driver).
                append('}').toString();
    }
}
