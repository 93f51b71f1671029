/*
 * Records, for one device class and one device state, which action to take, bound to XML as the
 * attributes class, state and action. The int constants give the known codes for state and action.
 * Because the fields are short, a field is compared with a constant only after it is widened to
 * int.
 */
package ru.torteza.reference.point;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceLockingAction")
public class DeviceLockingAction implements Serializable {

    // Состояние устройства
    public static final int STATE_WARNING = 0;
    public static final int STATE_ERROR = 1;

    // Действие при оповещении о проблемах с девайсом
    public static final int ACTION_IGNORE = 0; // Не оповещать
    public static final int ACTION_WARNING = 1; // Оповестить предупреждением
    public static final int ACTION_BLOCK = 2; // Заблокировать терминал

    private static final long serialVersionUID = -9069887607877875504L;

    /**
     * All three fields are primitive shorts that default to 0, so a new or attribute-less instance
     * reads as STATE_WARNING with ACTION_IGNORE; the setters accept any short without checking it
     * against the constants.
     */
    @XmlAttribute(name = "class")
    private short deviceClass;

    @XmlAttribute(name = "state")
    private short state;

    @XmlAttribute(name = "action")
    private short action;

    public short getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(short deviceClass) {
        this.deviceClass = deviceClass;
    }

    public short getState() {
        return state;
    }

    public void setState(short state) {
        this.state = state;
    }

    public short getAction() {
        return action;
    }

    public void setAction(short action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return "DeviceLockingAction{" +
                "deviceClass=" + deviceClass +
                ", state=" + state +
                ", action=" + action +
                '}';
    }
}
