/*
 * Carries one menu button's state for a service, made of the service id, a ButtonStatus and a
 * delay flag, bound by JAXB field access to the attributes sid, status and d.
 */
package ru.torteza.reference.menu;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MenuItemState")
public class MenuItemState implements Serializable {

    static final long serialVersionUID = -3419918183377867703L;
    @XmlAttribute(name = "sid")
    private int serviceId;
    @XmlAttribute(name = "status")
    private ButtonStatus buttonStatus;
    @XmlAttribute(name = "d")
    private boolean delay;

    /**
     * Needed by JAXB for unmarshalling; the fields are then written directly, since the class has
     * no setters.
     */
    public MenuItemState() {
    }

    /**
     * buttonStatus is not checked and may be null.
     */
    public MenuItemState(int serviceId, ButtonStatus buttonStatus, boolean delay) {
        this.serviceId = serviceId;
        this.buttonStatus = buttonStatus;
        this.delay = delay;
    }

    public ButtonStatus getButtonStatus() {
        return buttonStatus;
    }

    public boolean isDelay() {
        return delay;
    }

    public int getServiceId() {
        return serviceId;
    }
    
    @Override
    public String toString() {
        return "MenuItemState[serviceId=" + serviceId +
            ",buttonStatus=" + buttonStatus +
            ",delay=" + delay +
            ']';
    }
}
