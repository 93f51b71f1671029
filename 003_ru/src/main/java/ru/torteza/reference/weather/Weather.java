package ru.torteza.reference.weather;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * @array
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Weather")
public class Weather implements Serializable {

	/**
	 * Changing this value makes previously serialized Weather instances fail to deserialize.
	 */
	private static final long serialVersionUID = -3610070088342868733L;

	/**
	 * @element дата прогноза
	 */
	@XmlAttribute(name = "fd")
	private Date forecastDate;
	/**
	 * @element иконка погоды
	 */
	@XmlAttribute(name = "icon")
	private String icon;
	/**
	 * @element код погоды
	 */	
	@XmlAttribute(name = "wc")
	private String weatherCode;
	/**
	 * @element текущая температра в градусах Цельсия
	 */
	@XmlAttribute(name = "temp")
	private short tempc;

	
	/**
	 * @element скорость ветра в км/ч
	 */
	@XmlAttribute(name = "speed")
	private short windSpeedKmph;
	/**
	 * @element направление ветра в градусах
	 */
	@XmlAttribute(name = "degree")	
	private short winddirDegree;
	
	/**
	 * @element направление ветра в виде 16 румбов
	 */
	@XmlAttribute(name = "point")	
	private String winddir16Point;

	/**
	 * @element Максимальная температура в градусах Цельсия
	 */
	@XmlAttribute(name = "maxc")
	private short tempMaxc;
	
	/**
	 * @element Минимальная температура в градусах Цельсия
	 */
	@XmlAttribute(name = "minc")
	private short tempMinc;
	
	/**
	 * @element Влажность
	 */
	@XmlAttribute(name = "hum")
	private Short humidity;
	
	/**
	 * @element Давление
	 */
	@XmlAttribute(name = "pres")
	private Short pressure;
	
	

	
	/**
	 * JAXB needs a no-arg constructor; the short fields stay 0 and humidity and pressure stay
	 * null.
	 */
	public Weather()
	{
		
	}
	
	/**
	 * Humidity and pressure are boxed Short, so callers may pass null for a missing reading. JAXB
	 * then leaves out the hum and pres attributes. The primitive temperature and wind fields
	 * always carry a value, so 0 cannot be told apart from a missing reading.
	 */
	public Weather(Date forecastDate, 
			String weatherIcon,
			String weatherCode,
			short tempc,
			
			short windSpeedKmph,
			short winddirDegree,
			String winddir16Point,
			
			short tempMaxc,
			short tempMinc,
			
			Short humidity,
			Short pressure)
	{
		// The weatherIcon parameter fills the icon field, which is written as the icon attribute.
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

	/**
	 * @return the tempMaxc
	 */
	public short getTempMaxc() {
		return tempMaxc;
	}

	/**
	 * @param tempMaxc the tempMaxc to set
	 */
	public void setTempMaxc(short tempMaxc) {
		this.tempMaxc = tempMaxc;
	}

	/**
	 * @return the tempMinc
	 */
	public short getTempMinc() {
		return tempMinc;
	}

	/**
	 * @param tempMinc the tempMinc to set
	 */
	public void setTempMinc(short tempMinc) {
		this.tempMinc = tempMinc;
	}

	/**
	 * @return the humidity
	 */
	public Short getHumidity() {
		return humidity;
	}

	/**
	 * @param humidity the humidity to set
	 */
	public void setHumidity(Short humidity) {
		this.humidity = humidity;
	}

	/**
	 * @return the pressure
	 */
	public Short getPressure() {
		return pressure;
	}

	/**
	 * @param pressure the pressure to set
	 */
	public void setPressure(Short pressure) {
		this.pressure = pressure;
	}

	/**
	 * An absent humidity or pressure prints as null here, while the short fields print 0.
	 */
	@Override
	public String toString() {
		return "Weather{" +
				"forecastDate=" + forecastDate +
				", icon ="+icon+
				", weatherCode=" + weatherCode +
				", tempc=" + tempc +
				", windSpeedKmph=" + windSpeedKmph +
				", winddirDegree=" + winddirDegree +
				", winddir16Point=" + winddir16Point +
				", tempMaxc=" + tempMaxc +
				", tempMinc=" + tempMinc +
				", humidity=" + humidity +
				", pressure=" + pressure +
				'}';
	}
}
