/*
 * Holds one point-of-sale close-of-shift report: shift state, POS id, slip text, report time and
 * string attributes. JAXB binds the fields directly. The class has only getters, so values come
 * either from the full constructor or from unmarshalling into the fields.
 */
package ru.torteza.reference.pos;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CloseDayReport")
public class CloseDayReport implements Serializable {

    /** {@code serialVersionUID=-6642524976229312953} */
    private static final long serialVersionUID = -6642524976229312953L;

    /** Состояние смены. */
    private int state;

    /** Pos.id. */
    private String posId;

    /** Чек отчета. */
    private String slip;

    private Date timeReport;

    /** Атрибуты отчета. */
    private Map<String, String> attributes;

    /**
     * JAXB needs this no-argument constructor to create the object before it fills the fields.
     */
    public CloseDayReport() {
    }

    /**
     * Stores the references as given: the attributes map and the Date stay shared with the caller
     * and are not copied.
     */
    public CloseDayReport(int state, String posId, Date timeReport, String slip, Map<String, String> attributes) {
        this.state = state;
        this.posId = posId;
        this.timeReport = timeReport;
        this.slip = slip;
        this.attributes = attributes;
    }

    public int getState() {
        return state;
    }

    public String getPosId() {
        return posId;
    }

    public Date getTimeReport() {
        return timeReport;
    }

    public String getSlip() {
        return slip;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        // Leaves out slip and attributes, so two reports that differ only there print the same.
        return "CloseDayReport{" +
                "state=" + state +
                ", posId='" + posId + '\'' +
                ", timeReport=" + timeReport +
                '}';
    }
}
