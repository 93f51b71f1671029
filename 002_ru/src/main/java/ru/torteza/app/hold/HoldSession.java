package ru.torteza.app.hold;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A hold made on the server for a payment: the session the server named and how the hold ended.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HoldSession")
public class HoldSession implements Serializable {

    @XmlAttribute(name = "session")
    private String session;

    @XmlAttribute(name = "result")
    private HoldResult result;

    public HoldSession() {
    }

    public HoldSession(String session, HoldResult result) {
        this.session = session;
        this.result = result;
    }

    public String getSession() {
        return session;
    }

    public HoldResult getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "HoldSession{session=" + session + ", result=" + result + '}';
    }
}
