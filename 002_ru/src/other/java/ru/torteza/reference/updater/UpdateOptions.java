/*
 * Carries the address, login and password used to fetch updates, bound to the XML attributes uu,
 * ul and up. There are no setters, so values are set once, either by the three-argument
 * constructor or by JAXB through the no-argument one.
 */
package ru.torteza.reference.updater;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Параметры загрузки обновлений.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateOptions")
public class UpdateOptions implements Serializable {

    static final long serialVersionUID = 6026476836474554433L;

    @XmlAttribute(name = "uu")
    private String updateUrl;

    @XmlAttribute(name = "ul")
    private String updateLogin;

    @XmlAttribute(name = "up")
    private String updatePassword;

    public UpdateOptions() {
    }

    public UpdateOptions(String updateUrl, String updateLogin, String updatePassword) {
        this.updateUrl = updateUrl;
        this.updateLogin = updateLogin;
        this.updatePassword = updatePassword;
    }

    public String getUpdateLogin() {
        return updateLogin;
    }

    public String getUpdatePassword() {
        return updatePassword;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    @Override
    public String toString() {
        // The password is not included; only the URL and the login appear.
        return "UpdateOptions[url=" + updateUrl + ",logn=" + updateLogin + "]";
    }
}
