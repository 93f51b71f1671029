/*
 * JAXB wrapper that serializes an array of box amounts as repeated boxAmounts elements. The array
 * is held as given, with no copy.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of cash box amounts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "boxAmountRequest")
public class BoxAmountRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "boxAmounts")
    private BoxAmount[] boxAmounts;

    public BoxAmountRequest() {
    }

    public BoxAmount[] getBoxAmounts() {
        return boxAmounts;
    }

    public void setBoxAmounts(BoxAmount[] boxAmounts) {
        this.boxAmounts = boxAmounts;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each element and gives the text null for a null array, so
        // printing an empty request does not throw.
        return "BoxAmountRequest{" + "boxAmounts=" + java.util.Arrays.toString(boxAmounts) + '}';
    }
}
