/*
 * Records one reading of a device's state for XML and Java serialization: the device class, a
 * number, a timestamp, a status code and a warning code. The value constructors require a device
 * class and stamp the current time, so two readings taken at different moments are never equal
 * even when their codes match. Equals compares class, date, status and warning, and hashCode
 * returns a constant, so equal objects always share a hash code.
 */
package ru.torteza.srv.api.status;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Статус узла поддержки работы с оборудованием. Используется для указания
 * текущего состояния оборудования.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType( name = "deviceStatusNg" )
public class DeviceStatus implements Serializable {

  static final long serialVersionUID = 8135405031626941964L;
  /**
   * Узел поддержки устройства.
   */
  @XmlAttribute( name = "class" )
  private Short deviceClass;
  @XmlAttribute( name = "number" )
  private Short number;
  /**
   * Дата и время.
   */
  @XmlAttribute( name = "date" )
  private Date date;
  /**
   * Текущее состояние, данные.
   */
  @XmlAttribute( name = "status" )
  private int status;

  @XmlAttribute( name = "warning" )
  private int warning;

  /**
   * Used by JAXB and leaves deviceClass and date null, which equals handles through its null
   * checks.
   */
  public DeviceStatus() {
  }

  /**
   * Rejects a null class up front; warning stays 0 and number stays null.
   */
  public DeviceStatus( Short deviceClass, int status ) {
    if( deviceClass == null )
      throw new IllegalArgumentException( "Нуждаюсь в DeviceClass" );

    this.deviceClass = deviceClass;
    this.status = status;
    this.date = new Date();
  }

  /**
   * Same as the two-argument form, but also sets the warning code.
   */
  public DeviceStatus( Short deviceClass, int status, int warning ) {
    if( deviceClass == null )
      throw new IllegalArgumentException( "Нуждаюсь в DeviceClass" );

    this.deviceClass = deviceClass;
    this.status = status;
    this.warning = warning;
    this.date = new Date();
  }

  /**
   * Возвращает класс устройства
   * @return 
   */
  public Short getDeviceClass() {
    return deviceClass;
  }

  /**
   * Возвращает состояние
   * @return 
   */
  public int getStatus() {
    return status;
  }

  /**
   * Возвращает дату получения состояния
   * @return 
   */
  public Date getDate() {
    return date;
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj == null ) {
      return false;
    }
    if( getClass() != obj.getClass() ) {
      return false;
    }
    final DeviceStatus other = (DeviceStatus) obj;
    if( this.deviceClass != other.deviceClass && (this.deviceClass == null || !this.deviceClass.equals( other.deviceClass )) ) {
      return false;
    }
    // The date is compared to the millisecond, so equality needs the very same timestamp.
    if( this.date != other.date && (this.date == null || !this.date.equals( other.date )) ) {
      return false;
    }
    if( this.status != other.status ) {
      return false;
    }
    if( this.warning != other.warning ) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Every instance hashes to 7, so any two equal objects get the same hash code.
    int hash = 7;
    return hash;
  }

  @Override
  public String toString() {
    return "DeviceStatus[class=" + deviceClass + ", date=" + date + ", status=" + status + ", warning=" + warning + "]";
  }
}
