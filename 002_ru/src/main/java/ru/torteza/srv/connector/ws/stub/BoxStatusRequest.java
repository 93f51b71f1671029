/*
 * JAXB wrapper that serializes an array of cash box statuses as repeated boxStatuses elements,
 * keeping the caller's array reference.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of cash box statuses.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "boxStatusRequest")
public class BoxStatusRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each array element becomes its own boxStatuses element with no enclosing element, since no
     * XmlElementWrapper is given here.
     */
    @XmlElement(name = "boxStatuses")
    private BoxStatus[] boxStatuses;

    public BoxStatusRequest() {
    }

    public BoxStatus[] getBoxStatuses() {
        return boxStatuses;
    }

    public void setBoxStatuses(BoxStatus[] boxStatuses) {
        this.boxStatuses = boxStatuses;
    }

    @Override
    public String toString() {
        return "BoxStatusRequest{" + "boxStatuses=" + java.util.Arrays.toString(boxStatuses) + '}';
    }
}
