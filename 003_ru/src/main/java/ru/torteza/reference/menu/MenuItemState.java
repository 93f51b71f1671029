package ru.torteza.reference.menu;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Provide information about the current status of the menu item.
 * contains the current value of the button status and the possibility of using a temporary counterless service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name ="MenuItemState")
public class MenuItemState implements Serializable
{
    /**
     * There are no setters. Fields are filled only by the constructor or by XML field access. A
     * missing "sid" gives 0, a missing "status" gives null, and a missing "d" gives false.
     */
    static final long serialVersionUID = -3419918183377867703L;

    @XmlAttribute(name="sid")
    private int serviceId;

    // XML value of the button status
    @XmlAttribute(name = "status")
    private ButtonStatus buttonStatus;

    // The acceptability of using a temporary counterless service.
    @XmlAttribute(name="d")
    private boolean delay;

    /**
     * Used when unmarshalling from XML.
     */
    public MenuItemState()
    {
    }

    /**
     * Does no checks, so buttonStatus may be null.
     */
    public MenuItemState(int serviceId, ButtonStatus buttonStatus, boolean delay)
    {
        this.serviceId = serviceId;
        this.buttonStatus = buttonStatus;
        this.delay = delay;
    }

    /**
     * Returns button status of menu item.
     *
     * @return button state
     */
    public ButtonStatus getButtonStatus()
    {
        // May return null, both from the constructor and when "status" is missing in XML.
        return buttonStatus;
    }

    /**
     * Is temporary no-account holgind for this menu item (and appropriate
     * service too) possible?
     *
     * @return <b>true</b> - possible. <b>false</b> - otherwice.
     */
    public boolean isDelay()
    {
        return delay;
    }

    /**
     * Returns unique code of service of menu item.
     *
     * @return service ID
     */
    public int getServiceId()
    {
        return serviceId;
    }

    @Override
    public String toString()
    {
        return new StringBuilder().append("MenuItemState[serviceId=").append(serviceId).append(",buttonStatus=").append(buttonStatus).append(",delay=").append(delay).append(']').toString();
    }
}
