/*
 * Holds a snapshot of one device: its numeric class code, its type name and descriptive strings
 * such as vendor, model, serial, port, firmware versions and protocol, plus an update flag and
 * update text. An instance can be built from raw values, from a DeviceType, or copied from another
 * instance. It is Serializable, and it defines equality and hashing over its identifying strings.
 */
package ru.torteza.hardware.device;

import java.io.Serializable;

public class DeviceInfo implements Serializable
{
  /**
   * Fixed so that serialized instances stay readable after recompiling, as long as the field set
   * stays compatible.
   */
  static final long serialVersionUID = -8955697835319816789L;
  /**
   * Raw code matching DeviceClass.getCode. DeviceClass.getValueByCode maps it back and returns
   * null for an unknown value.
   */
  private short deviceClass;
  private String deviceType;
  /**
   * The descriptive strings start empty rather than null. The setters still accept null, which
   * equals and hashCode tolerate.
   */
  private String vendor = "";
  private String model = "";
  private String serial = "";
  private String port = "";
  private String firmware = "";
  private String firmware1 = "";
  private String firmware2 = "";
  private String proto = "";
  private String info = "";

  private boolean hasUpdate = false;
  private String updateInfo = "";

  /**
   * Leaves every descriptive string at its empty default. deviceType has no setter, so it stays as
   * given here.
   */
  public DeviceInfo(short deviceClass, String deviceType)
  {
    this.deviceClass = deviceClass;
    this.deviceType = deviceType;
  }

  /**
   * Keeps only the class code and the name of the given DeviceType.
   */
  public DeviceInfo(DeviceType deviceType) {
    this.deviceClass = deviceType.getDeviceClass().getCode();
    this.deviceType = deviceType.getName();
  }

  /**
   * Copies every field, including the update flag and text. The String fields are shared, but
   * strings are immutable, so later setter calls on one object never affect the other.
   */
  public DeviceInfo(DeviceInfo deviceInfo)
  {
    deviceClass = deviceInfo.deviceClass;
    deviceType = deviceInfo.deviceType;
    firmware = deviceInfo.firmware;
    firmware1 = deviceInfo.firmware1;
    firmware2 = deviceInfo.firmware2;
    hasUpdate = deviceInfo.hasUpdate;
    info = deviceInfo.info;
    model = deviceInfo.model;
    port = deviceInfo.port;
    proto = deviceInfo.proto;
    serial = deviceInfo.serial;
    updateInfo = deviceInfo.updateInfo;
    vendor = deviceInfo.vendor;
  }

  public void setVendor(String vendor) {
    this.vendor = vendor;
  }

  public String getVendor() {
    return this.vendor;
  }

  public String getModel() {
    return this.model;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public String getPort() {
    return this.port;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public String getSerial() {
    return this.serial;
  }

  public void setSerial(String serial) {
    this.serial = serial;
  }

  public short getDeviceClass() {
    return this.deviceClass;
  }

  public void setDeviceClass(short deviceClass) {
    this.deviceClass = deviceClass;
  }

  public String getDeviceType() {
    return this.deviceType;
  }

  public String getFirmware() {
    return this.firmware;
  }

  public void setFirmware(String firmware) {
    this.firmware = firmware;
  }

  public String getFirmware1() {
    return this.firmware1;
  }

  public void setFirmware1(String firmware1) {
    this.firmware1 = firmware1;
  }

  public String getFirmware2() {
    return this.firmware2;
  }

  public void setFirmware2(String firmware2) {
    this.firmware2 = firmware2;
  }

  public String getProto() {
    return this.proto;
  }

  public void setProto(String proto) {
    this.proto = proto;
  }

  public String getInfo() {
    return this.info;
  }

  public void setInfo(String info) {
    this.info = info;
  }

  public boolean isHasUpdate() {
    return this.hasUpdate;
  }

  public void setHasUpdate(boolean hasUpdate) {
    this.hasUpdate = hasUpdate;
  }

  public String getUpdateInfo() {
    return this.updateInfo;
  }

  public void setUpdateInfo(String updateInfo) {
    this.updateInfo = updateInfo;
  }

  @Override
  public String toString()
  {
    // Leaves out hasUpdate and updateInfo, so objects that differ only in update state print the
    // same.
    return "DeviceInfo{deviceClass=" + this.deviceClass + ", deviceType=" + this.deviceType + ", vendor=" + this.vendor + ", model=" + this.model + ", serial=" + this.serial + ", port=" + this.port + ", firmware=" + this.firmware + ", firmware1=" + this.firmware1 + ", firmware2=" + this.firmware2 + ", proto=" + this.proto + ", info=" + this.info + '}';
  }

  /**
   * Compares only deviceType, vendor, model, serial, port, the three firmware strings and proto.
   * Each comparison is null-safe, so two null fields count as equal.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (obj == null) {
      return false;
    }
    // Requires an exact class match, so a subclass instance never equals a plain DeviceInfo.
    if (getClass() != obj.getClass()) {
      return false;
    }
    DeviceInfo other = (DeviceInfo)obj;
    if ((this.deviceType == null) ? (other.deviceType != null) : !this.deviceType.equals(other.deviceType)) {
      return false;
    }
    if ((this.vendor == null) ? (other.vendor != null) : !this.vendor.equals(other.vendor)) {
      return false;
    }
    if ((this.model == null) ? (other.model != null) : !this.model.equals(other.model)) {
      return false;
    }
    if ((this.serial == null) ? (other.serial != null) : !this.serial.equals(other.serial)) {
      return false;
    }
    if ((this.port == null) ? (other.port != null) : !this.port.equals(other.port)) {
      return false;
    }
    if ((this.firmware == null) ? (other.firmware != null) : !this.firmware.equals(other.firmware)) {
      return false;
    }
    if ((this.firmware1 == null) ? (other.firmware1 != null) : !this.firmware1.equals(other.firmware1)) {
      return false;
    }
    if ((this.firmware2 == null) ? (other.firmware2 != null) : !this.firmware2.equals(other.firmware2)) {
      return false;
    }
    if ((this.proto == null) ? (other.proto != null) : !this.proto.equals(other.proto)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode()
  {
    // Seeds the hash with 155 plus the class code, then folds in each string with multiplier 31,
    // counting null as 0; int overflow wraps. For deviceClass 2 the seed is 157, and after
    // deviceType the hash is 4867 plus deviceType.hashCode().
    int hash = 155 + this.deviceClass;
    hash = 31 * hash + ((this.deviceType != null) ? this.deviceType.hashCode() : 0);
    hash = 31 * hash + ((this.vendor != null) ? this.vendor.hashCode() : 0);
    hash = 31 * hash + ((this.model != null) ? this.model.hashCode() : 0);
    hash = 31 * hash + ((this.serial != null) ? this.serial.hashCode() : 0);
    hash = 31 * hash + ((this.port != null) ? this.port.hashCode() : 0);
    hash = 31 * hash + ((this.firmware != null) ? this.firmware.hashCode() : 0);
    hash = 31 * hash + ((this.firmware1 != null) ? this.firmware1.hashCode() : 0);
    hash = 31 * hash + ((this.firmware2 != null) ? this.firmware2.hashCode() : 0);
    hash = 31 * hash + ((this.proto != null) ? this.proto.hashCode() : 0);

    return hash;
  }
}
