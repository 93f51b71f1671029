/*
 * Holds four lists of strings that JAXB binds by field, each list written as repeated elements
 * named iin, valid, invalid and capture. It is filled either by JAXB through the no-argument
 * constructor or by the four-argument constructor, and afterwards it is only read through getters.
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

    /**
     * Unlike the other three lists, this one has no description; a list left null is written with
     * no iin elements at all.
     */
    @XmlElement(name = "iin")
    private List<String> iin;

    /** список БИН (валидных) */
    @XmlElement(name = "valid")
    private List<String> valid;

    /** список БИН (недействительных) */
    @XmlElement(name = "invalid")
    private List<String> invalid;

    /** список БИН (которые нужно захватывать) */
    @XmlElement(name = "capture")
    private List<String> capture;

    public BINList() {
    }

    public BINList(List<String> iin, List<String> valid, List<String> invalid, List<String> capture) {
        this.iin = iin;
        this.valid = valid;
        this.invalid = invalid;
        this.capture = capture;
    }

    /**
     * Each getter returns the stored list itself, so a caller that changes it changes this object.
     */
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
