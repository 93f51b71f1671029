/*
 * Wraps ZReportInfo records in one web service message, with JAXB binding the array field
 * directly. The class holds no logic beyond plain access and a debug string.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.srv.connector.ZReportInfo;

/**
 * Request wrapper of Z-report records.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "zReportInfoRequest")
public class ZReportInfoRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The XML name is the singular info, repeated once for each array entry; a null array writes
     * none.
     */
    @XmlElement(name = "info")
    private ZReportInfo[] info;

    public ZReportInfoRequest() {
    }

    public ZReportInfo[] getInfo() {
        return info;
    }

    public void setInfo(ZReportInfo[] info) {
        this.info = info;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each record, or null for a null array.
        return "ZReportInfoRequest{" + "info=" + java.util.Arrays.toString(info) + '}';
    }
}
