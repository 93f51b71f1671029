/*
 * Holds one network statistics record: a time span given by two Dates and two integer counters.
 * All four are written as short XML attributes through JAXB field access, and the class is also
 * Serializable. The setters and getters only replace and return fields, and toString prints all
 * four for logging.
 */
package ru.torteza.srv.api.network;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkStatistics")
public class NetworkStatistics implements Serializable {
    /**
     * Fixed so serialized instances stay readable after recompiling; changing it makes previously
     * serialized forms fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -5571690197258933465L;

    /**
     * When from or to is null, JAXB leaves that attribute out; otherwise it writes the Date as
     * xsd:dateTime text.
     */
    @XmlAttribute(name = "from")
    private Date from;

    @XmlAttribute(name = "to")
    private Date to;

    /**
     * Primitive counters are always written, so an unset count appears as 0 rather than being
     * omitted; reading XML without "ne" or "nt" also yields 0.
     */
    @XmlAttribute(name = "ne")
    private int networkError;

    @XmlAttribute(name = "nt")
    private int networkTotal;

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public int getNetworkError() {
        return networkError;
    }

    public void setNetworkError(int networkError) {
        this.networkError = networkError;
    }

    public int getNetworkTotal() {
        return networkTotal;
    }

    public void setNetworkTotal(int networkTotal) {
        this.networkTotal = networkTotal;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    @Override
    public String toString() {
        return "NetworkStatistics{"+
                "from=" + from + ','+
                "to=" + to + ","+
                "networkError=" + networkError + ","+
                "networkTotal=" + networkTotal +
                '}';
    }
}
