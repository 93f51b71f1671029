/*
 * JAXB wrapper that serializes an array of box descriptions as repeated boxInfos elements, keeping
 * the caller's array reference.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of cash box descriptions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "boxInfoRequest")
public class BoxInfoRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A null array writes no boxInfos elements, and neither does an empty array, so the two look
     * the same in the XML.
     */
    @XmlElement(name = "boxInfos")
    private BoxInfo[] boxInfos;

    public BoxInfoRequest() {
    }

    public BoxInfo[] getBoxInfos() {
        return boxInfos;
    }

    public void setBoxInfos(BoxInfo[] boxInfos) {
        this.boxInfos = boxInfos;
    }

    @Override
    public String toString() {
        return "BoxInfoRequest{" + "boxInfos=" + java.util.Arrays.toString(boxInfos) + '}';
    }
}
