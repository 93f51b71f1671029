/*
 * Holds the weather for one forecast date as a serializable bean. JAXB reads and writes it through
 * its fields, not its accessors, and stores each value as a short-named XML attribute rather than
 * as an element. An instance is filled either by the full constructor or by the setters after the
 * no-argument constructor, and the getters return the stored values unchanged.
 */
package ru.torteza.reference.weather;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Данные погоды на определенную дату
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Weather")
public class Weather implements Serializable {

    private static final long serialVersionUID = -3610070088342868733L;

    /**
     * Because of field access, each annotated field maps directly to the attribute name given
     * here, so renaming a field keeps the XML name, but changing the annotation changes the wire
     * format.
     */
    @XmlAttribute(name="fd")
    private Date forecastDate;

    @XmlAttribute(name = "icon")
    private String icon;

    @XmlAttribute(name = "wc")
    private String weatherCode;

    @XmlAttribute(name = "temp")
    private short tempc;

    @XmlAttribute(name = "speed")
    private short windSpeedKmph;

    @XmlAttribute(name = "degree")
    private short winddirDegree;

    @XmlAttribute(name = "point")
    private String winddir16Point;

    @XmlAttribute(name = "maxc")
    private short tempMaxc;

    @XmlAttribute(name = "minc")
    private short tempMinc;

    /**
     * Boxed Short, unlike the primitive fields, so it can be null when no value is known; the
     * primitive shorts always hold a number and read 0 when never set.
     */
    @XmlAttribute(name = "hum")
    private Short humidity;

    /**
     * Also a boxed Short, so it may be null independently of the other fields.
     */
    @XmlAttribute(name = "pres")
    private Short pressure;

    /**
     * JAXB needs a no-argument constructor to create the object before filling its fields during
     * unmarshalling.
     */
    public Weather() {
        //empty on purpose
    }

    /**
     * Arguments map one to one onto fields in declaration order, with weatherIcon stored as icon;
     * nothing is validated or copied, so the Date is kept as the caller's instance.
     */
    public Weather(Date forecastDate, String weatherIcon, String weatherCode, short tempc,
                   short windSpeedKmph, short winddirDegree, String winddir16Point,
                   short tempMaxc, short tempMinc, Short humidity, Short pressure) {
        this.icon = weatherIcon;
        this.forecastDate = forecastDate;
        this.weatherCode = weatherCode;
        this.tempc = tempc;
        this.windSpeedKmph = windSpeedKmph;
        this.winddirDegree = winddirDegree;
        this.winddir16Point = winddir16Point;
        this.tempMaxc = tempMaxc;
        this.tempMinc = tempMinc;
        this.humidity = humidity;
        this.pressure = pressure;
    }

    public Date getForecastDate() {
        return forecastDate;
    }

    public void setForecastDate(Date forecastDate) {
        this.forecastDate = forecastDate;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String weatherIcon) {
        this.icon = weatherIcon;
    }

    public String getWeatherCode() {
        return weatherCode;
    }

    public void setWeatherCode(String weatherCode) {
        this.weatherCode = weatherCode;
    }

    public short getTempc() {
        return tempc;
    }

    public void setTempc(short tempc) {
        this.tempc = tempc;
    }

    public short getWindSpeedKmph() {
        return windSpeedKmph;
    }

    public void setWindSpeedKmph(short windSpeedKmph) {
        this.windSpeedKmph = windSpeedKmph;
    }

    public short getWinddirDegree() {
        return winddirDegree;
    }

    public void setWinddirDegree(short winddirDegree) {
        this.winddirDegree = winddirDegree;
    }

    public String getWinddir16Point() {
        return winddir16Point;
    }

    public void setWinddir16Point(String winddir16Point) {
        this.winddir16Point = winddir16Point;
    }

    public short getTempMaxc() {
        return tempMaxc;
    }

    public void setTempMaxc(short tempMaxc) {
        this.tempMaxc = tempMaxc;
    }

    public short getTempMinc() {
        return tempMinc;
    }

    public void setTempMinc(short tempMinc) {
        this.tempMinc = tempMinc;
    }

    public Short getHumidity() {
        return humidity;
    }

    public void setHumidity(Short humidity) {
        this.humidity = humidity;
    }

    public Short getPressure() {
        return pressure;
    }

    public void setPressure(Short pressure) {
        this.pressure = pressure;
    }

    @Override
    public String toString() {
        // Lists every field, including the nullable humidity and pressure, which print as null
        // when unset.
        return "Weather{" + "forecastDate=" + forecastDate + ", icon =" + icon +
                ", weatherCode=" + weatherCode + ", tempc=" + tempc +
                ", windSpeedKmph=" + windSpeedKmph + ", winddirDegree=" + winddirDegree +
                ", winddir16Point=" + winddir16Point + ", tempMaxc=" + tempMaxc +
                ", tempMinc=" + tempMinc + ", humidity=" + humidity +
                ", pressure=" + pressure + '}';
    }
}
