/*
 * Reports a software update as two short codes, a type and a state, bound by JAXB as XML
 * attributes straight from the fields. The class defines no meaning for the codes and does not
 * check them.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * State of a software update on the terminal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateState")
public class UpdateState implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * As a primitive, the type is always written and reads 0 when never set.
     */
    @XmlAttribute(name = "type")
    private short type;

    /**
     * The same applies here: an unset state goes out as 0.
     */
    @XmlAttribute(name = "state")
    private short state;

    public UpdateState() {
    }

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    public short getState() {
        return state;
    }

    public void setState(short state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "UpdateState{" + "type=" + type + ", state=" + state + '}';
    }
}
