/*
 * Holds a fiscal snapshot of state, type and queue count, bound to XML by field under the
 * attributes s, t and q. It is also Java-serializable. The no-argument constructor starts queue at
 * 0, while the three-argument one stores whatever it is given, null included. Equality and hashing
 * use all three fields.
 */
package ru.torteza.srv.api.fiscalinfo;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FiscalInfo")
public class FiscalInfo implements Serializable {

    private static final long serialVersionUID = -6315567620967029165L;

    @XmlAttribute(name = "s")
    private FiscalState state;

    @XmlAttribute(name = "t")
    private FiscalType type;

    @XmlAttribute(name = "q")
    private Integer queue;

    public FiscalInfo() {
        // Without this, a bare instance would carry a null queue rather than 0.
        this.queue = 0;
    }

    public FiscalInfo(FiscalState state, FiscalType type, Integer queue) {
        this.state = state;
        this.type = type;
        this.queue = queue;
    }

    public FiscalState getState() {
        return state;
    }

    public void setState(FiscalState state) {
        this.state = state;
    }

    public FiscalType getType() {
        return type;
    }

    public void setType(FiscalType type) {
        this.type = type;
    }

    public Integer getQueue() {
        return queue;
    }

    public void setQueue(Integer queue) {
        this.queue = queue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FiscalInfo that = (FiscalInfo) o;
        // The enums compare by identity, and queue uses Objects.equals: a null queue equals only
        // another null queue.
        return state == that.state &&
                type == that.type &&
                Objects.equals(queue, that.queue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, type, queue);
    }

    @Override
    public String toString() {
        return "FiscalInfo{" +
                "state=" + state +
                ", type=" + type +
                ", queue=" + queue +
                '}';
    }
}
