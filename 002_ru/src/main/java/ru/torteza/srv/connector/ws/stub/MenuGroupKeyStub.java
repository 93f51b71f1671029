/*
 * Pairs a menu item id with the hot-key position it takes in a group. JAXB binds both values as
 * XML attributes read straight from the fields. Instances are plain mutable beans, and neither
 * value is checked.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A hot key of a menu group: the menu item and its position.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "menuGroupKey")
public class MenuGroupKeyStub implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive fields are always written, so an id that was never set goes out as 0 instead of
     * being left out.
     */
    @XmlAttribute(name = "idMenuItem")
    private int idMenuItem;

    /**
     * Held as a short, so a position lies within -32768..32767.
     */
    @XmlAttribute(name = "hotkeyPosition")
    private short hotkeyPosition;

    public MenuGroupKeyStub() {
    }

    public int getIdMenuItem() {
        return idMenuItem;
    }

    public void setIdMenuItem(int idMenuItem) {
        this.idMenuItem = idMenuItem;
    }

    public short getHotkeyPosition() {
        return hotkeyPosition;
    }

    public void setHotkeyPosition(short hotkeyPosition) {
        this.hotkeyPosition = hotkeyPosition;
    }

    @Override
    public String toString() {
        return "MenuGroupKeyStub{" + "idMenuItem=" + idMenuItem + ", hotkeyPosition=" + hotkeyPosition + '}';
    }
}
