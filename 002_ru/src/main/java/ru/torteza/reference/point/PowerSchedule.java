/*
 * A JAXB-bound, serialisable record of one timed action: a type code, a days value, an hour and a
 * minute, plus three optional Integer settings. With field access, JAXB reads and writes the
 * private fields directly, so the getters and setters play no part in XML binding. Nothing checks
 * ranges, and toString lists every field, printing null for unset optional ones.
 */
package ru.torteza.reference.point;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Расписание на включение - выключение кассы
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PowerSchedule")
public class PowerSchedule implements Serializable {
    /**
     * Fixed stream version for Java serialisation; being static, it is not bound to XML by JAXB.
     */
    static final long serialVersionUID = 5180497556285013394L;

    /**
     * Codes meant for type; nothing here checks type against them, and a new instance holds 0,
     * which matches none.
     */
    public static final int POWER_OFF = 1;
    public static final int SCREEN_OFF = 2;
    public static final int SCREEN_ON = 3;
    private int type;
    private int days;
    private int hour;
    private int minute;
    /**
     * Boxed so each can be absent: they stay null, and JAXB leaves them out of the XML, until set,
     * while the int fields always carry a number, 0 by default.
     */
    private Integer displayOffTimeout;
    private Integer hourDisplayOn;
    private Integer minuteDisplayOn;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public Integer getDisplayOffTimeout() {
        return displayOffTimeout;
    }

    public void setDisplayOffTimeout(Integer displayOffTimeout) {
        this.displayOffTimeout = displayOffTimeout;
    }

    public Integer getHourDisplayOn() {
        return hourDisplayOn;
    }

    public void setHourDisplayOn(Integer hourDisplayOn) {
        this.hourDisplayOn = hourDisplayOn;
    }

    public Integer getMinuteDisplayOn() {
        return minuteDisplayOn;
    }

    public void setMinuteDisplayOn(Integer minuteDisplayOn) {
        this.minuteDisplayOn = minuteDisplayOn;
    }

    @Override
    public String toString() {
        return "PowerSchedule{" + "type=" + type + ", days=" + days + ", hour=" + hour + ", minute=" + minute + ", displayOffTimeout=" + displayOffTimeout + ", hourDisplayOn=" + hourDisplayOn + ", minuteDisplayOn=" + minuteDisplayOn + '}';
    }
    
    
}
