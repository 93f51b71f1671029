/*
 * Carries a fiscal controller snapshot that is both Java-serializable and bound to XML through its
 * fields. The four fields go out as the short attributes op, on, lp and qs. One constructor copies
 * them from a FiscalControllerStatus. Value equality and hashing cover the same four fields, so
 * two snapshots with matching values are interchangeable as map keys.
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
@XmlType(name="FiscalControllerState")
public class FiscalControllerState implements Serializable
{
    private static final long serialVersionUID = -6576795994099943912L;
    
    @XmlAttribute(name="op")
    private boolean operable;

    @XmlAttribute(name="on")
    private boolean online;

    @XmlAttribute(name="lp")
    private Date lastPing; 

    @XmlAttribute(name="qs")
    private short queueSize; 

    public FiscalControllerState()
    {
    }
    
    /**
     * A null source leaves the defaults: false, false, null and 0.
     */
    public FiscalControllerState(FiscalControllerStatus oth)
    {
        if(oth!=null)
        {
            operable=oth.isOperable();
            online=oth.isOnline();
            // The reference is stored as given, so later changes to that Date show through
            // getLastPing.
            lastPing = oth.getLastSuccessPing();
            queueSize = oth.getQueueSize();
        }
    }

    public boolean isOperable()
    {
        return operable;
    }

    public void setOperable(boolean operable)
    {
        this.operable = operable;
    }

    public boolean isOnline()
    {
        return online;
    }

    public void setOnline(boolean online)
    {
        this.online = online;
    }

    public Date getLastPing()
    {
        return lastPing;
    }

    public void setLastPing(Date lastPing)
    {
        this.lastPing = lastPing;
    }

    public short getQueueSize()
    {
        return queueSize;
    }

    public void setQueueSize(short queueSize)
    {
        this.queueSize = queueSize;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this==o) return true;
        if(o==null||getClass()!=o.getClass()) return false;
        FiscalControllerState that=(FiscalControllerState) o;
        // lastPing is compared with Objects.equals, so two null pings count as equal.
        return operable==that.operable&&online==that.online&&queueSize==that.queueSize&&Objects.equals(lastPing,that.lastPing);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same four fields that equals compares, which keeps the two consistent.
        return Objects.hash(operable,online,lastPing,queueSize);
    }

    @Override
    public String toString() {
        return "FiscalControllerState{" +
                "operable=" + operable +
                ", online=" + online +
                ", lastPing=" + lastPing +
                ", queueSize=" + queueSize +
                '}';
    }
}
