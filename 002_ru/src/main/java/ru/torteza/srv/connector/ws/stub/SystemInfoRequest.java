/*
 * Wraps the terminal's SystemInfo entries in one web service message, with JAXB binding the array
 * field directly. The class has no logic beyond getters, setters and a debug string.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.srv.api.oth.SystemInfo;

/**
 * Request wrapper of the terminal's system information.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "systemInfoRequest")
public class SystemInfoRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each entry is written as its own infos element, and a null array writes none.
     */
    @XmlElement(name = "infos")
    private SystemInfo[] infos;

    public SystemInfoRequest() {
    }

    public SystemInfo[] getInfos() {
        return infos;
    }

    public void setInfos(SystemInfo[] infos) {
        this.infos = infos;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each entry, or null when the array is null.
        return "SystemInfoRequest{" + "infos=" + java.util.Arrays.toString(infos) + '}';
    }
}
