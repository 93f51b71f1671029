/*
 * Holds the address, login and password used for updates, mapped by JAXB from its fields to the
 * short XML attributes uu, ul and up. Values are set only through the constructor and read through
 * getters. The no-argument constructor lets JAXB create an empty object before it fills the
 * fields.
 */
package ru.torteza.reference.updater;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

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
    
    public UpdateOptions () {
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
        // The password is left out, so the text shows only the url and login.
        return "UpdateOptions[url=" + updateUrl + ",logn=" + updateLogin + "]";
    }
    
}
