/*
 * Wraps an array of JammInfo reports so they can travel as one web service message. JAXB reads and
 * writes the fields directly, so the XML element name comes from the field annotation and not from
 * the getter or setter.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.srv.api.oth.JammInfo;

/**
 * Request wrapper of device jam reports.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jammRequest")
public class JammRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each array entry becomes its own infos element, and a null array writes no element at all.
     */
    @XmlElement(name = "infos")
    private JammInfo[] infos;

    public JammRequest() {
    }

    public JammInfo[] getInfos() {
        return infos;
    }

    public void setInfos(JammInfo[] infos) {
        this.infos = infos;
    }

    @Override
    public String toString() {
        // Arrays.toString lists each entry and prints null for a null array instead of throwing.
        return "JammRequest{" + "infos=" + java.util.Arrays.toString(infos) + '}';
    }
}
