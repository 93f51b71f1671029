/*
 * Holds a snapshot of a fiscal controller's operability, online flag, last successful ping time
 * and queue size, copied field by field from a FiscalControllerStatus and mapped by JAXB field
 * access to four short XML attributes. It is also Serializable, and equals and hashCode cover all
 * four fields, so two snapshots with matching values compare equal.
 */
package ru.torteza.srv.api.fcontroller;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.fcontroller.FiscalControllerStatus;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FiscalControllerState")
public class FiscalControllerState implements Serializable {
    private static final long serialVersionUID = -6576795994099943912L;
    /**
     * Attribute names are abbreviated to op, on, lp and qs, so the XML differs from the Java field
     * names; renaming them changes the wire format.
     */
    @XmlAttribute(name = "op")
    private boolean operable;
    @XmlAttribute(name = "on")
    private boolean online;
    @XmlAttribute(name = "lp")
    private Date lastPing;
    /**
     * A short, so the value ranges from -32768 to 32767.
     */
    @XmlAttribute(name = "qs")
    private short queueSize;

    public FiscalControllerState() {
    }

    /**
     * A null source is accepted and leaves the defaults false, false, null and 0. The lastPing
     * Date reference is stored as returned, not copied here.
     */
    public FiscalControllerState(final FiscalControllerStatus oth) {
        if (oth != null) {
            this.operable = oth.isOperable();
            this.online = oth.isOnline();
            this.lastPing = oth.getLastSuccessPing();
            this.queueSize = oth.getQueueSize();
        }
    }

    public boolean isOperable() {
        return operable;
    }

    public void setOperable(final boolean operable) {
        this.operable = operable;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(final boolean online) {
        this.online = online;
    }

    public Date getLastPing() {
        return lastPing;
    }

    public void setLastPing(final Date lastPing) {
        this.lastPing = lastPing;
    }

    public short getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(final short queueSize) {
        this.queueSize = queueSize;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final FiscalControllerState that = (FiscalControllerState) o;
        return operable == that.operable
                && online == that.online
                && queueSize == that.queueSize
                && Objects.equals(lastPing, that.lastPing);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes and hashes the same four fields that equals compares, keeping the two
        // consistent.
        return Objects.hash(operable, online, lastPing, queueSize);
    }

    @Override
    public String toString() {
        return new StringBuilder("FiscalControllerState{")
                .append("operable=").append(operable)
                .append(", online=").append(online)
                .append(", lastPing=").append(lastPing)
                .append(", queueSize=").append(queueSize)
                .append('}').toString();
    }
}
