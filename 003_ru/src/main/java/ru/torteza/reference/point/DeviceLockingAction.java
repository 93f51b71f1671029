package ru.torteza.reference.point;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Maps a device class and state to the action to take. The STATE_ and ACTION_ constants are int
 * while the fields are short, and the setters accept any short without a range check. An absent
 * state or action attribute reads as 0, which is STATE_WARNING and ACTION_IGNORE.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceLockingAction")
public class DeviceLockingAction implements Serializable {

    /**
     * Состояние устройства.
     */

    public static final int STATE_WARNING = 0;

    public static final int STATE_ERROR = 1;


    /**
     * Действие, которое надо произвести при указанном состоянии.
     */

    public static final int ACTION_IGNORE = 0;

    public static final int ACTION_WARNING = 1;

    public static final int ACTION_BLOCK = 2;

    /**
     * Serial version
     */
    private static final long serialVersionUID = -9069887607877875504L;

    /**
     * Класс устройств.
     */

    @XmlAttribute(name = "class")
    private short deviceClass;

    /**
     * Состояние устройства.
     */

    @XmlAttribute(name = "state")
    private short state;

    /**
     * Действие.
     */

    @XmlAttribute(name = "action")
    private short action;

    /**
     * Возвращает класс устройств.
     */

    public short getDeviceClass() {
        return deviceClass;
    }

    /**
     * Устанавливает класс устройств.
     */

    public void setDeviceClass(short deviceClass) {
        this.deviceClass = deviceClass;
    }

    /**
     * Возвращает состояние устройства.
     */

    public short getState() {
        return state;
    }

    /**
     * Устанавливает состояние устройства
     */

    public void setState(short state) {
        this.state = state;
    }

    /**
     * Возвращает действие, которое надо произвести при указанном состоянии.
     */

    public short getAction() {
        return action;
    }

    /**
     * Устанавливает действие, которое надо произвести при указанном состоянии.
     */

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
