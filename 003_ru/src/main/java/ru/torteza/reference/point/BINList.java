/*
 * Holds four string lists for XML, each written as a repeated element named after its field.
 * Instances are filled by JAXB through the fields or by the four-argument constructor, and
 * afterwards only read through getters, since there are no setters.
 */
package ru.torteza.reference.point;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BINList")
public class BINList implements Serializable {

    static final long serialVersionUID = -3732994176955173095L;

    @XmlElement(name = "iin")
    private List<String> iin;

    @XmlElement(name = "valid")
    private List<String> valid;

    @XmlElement(name = "invalid")
    private List<String> invalid;

    @XmlElement(name = "capture")
    private List<String> capture;


    /**
     * JAXB uses this constructor; it leaves all four lists null until elements are unmarshalled
     * into them.
     */
    public BINList() {
    }

    /**
     * Stores the given lists as they are, without copying, so later changes by the caller show
     * through the getters.
     */
    public BINList(List<String> iin, List<String> valid, List<String> invalid, List<String> capture) {
        this.iin = iin;
        this.valid = valid;
        this.invalid = invalid;
        this.capture = capture;
    }

    public List<String> getIin() {
        return iin;
    }

    public List<String> getValid() {
        return valid;
    }

    public List<String> getInvalid() {
        return invalid;
    }

    public List<String> getCapture() {
        return capture;
    }

    @Override
    public String toString() {
        return "BINList{" +
                "iin=" + iin +
                ", valid=" + valid +
                ", invalid=" + invalid +
                ", capture=" + capture +
                '}';
    }
}
