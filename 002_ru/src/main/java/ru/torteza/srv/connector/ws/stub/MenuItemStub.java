/*
 * Holds one menu item as sent over the web-service connector, mapped to XML through JAXB. Field
 * access means JAXB reads and writes the annotated fields directly, not the getters, so the XML
 * names come only from the annotations. Primitive fields are always written, with 0 or false when
 * never set. Boxed numbers, strings and object references are left out while they are null.
 * Service, commission, schedules, cash units and unit profile become child elements.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.reference.menu.MenuItemSchedule;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MenuItem")
public class MenuItemStub implements Serializable {
  /**
   * Fixes the Java serialization stream version, so bytes written with this value stay readable
   * only while it is unchanged.
   */
  static final long serialVersionUID = 2440727064982518595L;


  /**
   * Primitive, so an unset id is still written as idMenu="0".
   */
  @XmlAttribute(name = "idMenu")
  private int idMenuItem;

  @XmlElement(name = "service")
  private Service service;

  @XmlElement(name = "comm")
  private Commission commission;

  @XmlAttribute(name ="hotkey")
  private boolean hotKey;

  /**
   * Boxed, so a null position drops the hotkeyP attribute entirely, unlike the primitive hotkey
   * flag above, which is always written.
   */
  @XmlAttribute(name = "hotkeyP")
  private Short hotkeyPosition;

  @XmlAttribute(name = "verify")
  private boolean verify;

  @XmlAttribute(name = "special")
  private boolean specialButton;

  /**
   * A short caps sort values at 32767.
   */
  @XmlAttribute(name = "sort")
  private short sortOrder;

  @XmlAttribute(name = "flags")
  private short flags;

  /**
   * Each array entry is written as its own schedule element, and a null array writes none.
   */
  @XmlElement(name = "schedule")
  private MenuItemSchedule[] schedules;

  @XmlAttribute(name = "hu")
  private boolean hideUnactive;

  /**
   * The array entries are written as repeated units elements.
   */
  @XmlElement(name = "units")
  private CashUnitStub[] units;

  @XmlAttribute(name = "ignoreMMC")
  private boolean ignoreMinMaxCommission;

  @XmlElement(name = "unitProfile")
  private CashUnitProfileStub cashUnitProfile;

  /**
   * A null rate drops the rate attribute.
   */
  @XmlAttribute(name = "rate")
  private Integer rate;

  @XmlAttribute(name = "screenType")
  private String screenType;

  @XmlAttribute(name = "decor")
  private String decor;

  /**
   * JAXB needs this no-argument constructor to create instances while unmarshalling, so every
   * field starts at its Java default.
   */
  public MenuItemStub() {

  }

  public int getIdMenuItem() {
    return idMenuItem;
  }

  public void setIdMenuItem(int idMenuItem) {
    this.idMenuItem = idMenuItem;
  }

  public Commission getCommission() {
    return commission;
  }

  public Service getService() {
    return service;
  }

  public boolean isHotKey() {
    return hotKey;
  }

  /**
   * Returns the stored array itself, so changes the caller makes to it are seen by this stub.
   */
  public CashUnitStub[] getUnits() {
    return units;
  }

  public boolean isVerify() {
    return verify;
  }

  public boolean isSpecialButton() {
    return specialButton;
  }

  public short getSortOrder() {
    return sortOrder;
  }

  public void setCommission(Commission commission) {
    this.commission = commission;
  }

  public void setHotKey(boolean hotKey) {
    this.hotKey = hotKey;
  }

  public void setService(Service service) {
    this.service = service;
  }

  public void setSortOrder(short sortOrder) {
    this.sortOrder = sortOrder;
  }

  public void setSpecialButton(boolean specialButton) {
    this.specialButton = specialButton;
  }

  public void setUnits(CashUnitStub[] units) {
    this.units = units;
  }

  public void setVerify(boolean verify) {
    this.verify = verify;
  }

  public short getFlags() {
    return flags;
  }

  public void setFlags(short flags) {
    this.flags = flags;
  }

  public Short getHotkeyPosition() {
    return this.hotkeyPosition;
  }

  public void setHotkeyPosition(Short hotkeyPosition) {
    this.hotkeyPosition = hotkeyPosition;
  }

  public MenuItemSchedule[] getSchedules() {
    return schedules;
  }

  public void setSchedules(MenuItemSchedule[] schedules) {
    this.schedules = schedules;
  }

  public boolean isHideUnactive() {
    return hideUnactive;
  }

  public void setHideUnactive(boolean hideUnactive) {
    this.hideUnactive = hideUnactive;
  }

  public boolean isIgnoreMinMaxCommission() {
    return ignoreMinMaxCommission;
  }

  public void setIgnoreMinMaxCommission(boolean ignoreMinMaxCommission) {
    this.ignoreMinMaxCommission = ignoreMinMaxCommission;
  }

  public CashUnitProfileStub getCashUnitProfile() {
    return cashUnitProfile;
  }

  public void setCashUnitProfile(CashUnitProfileStub cashUnitProfile) {
    this.cashUnitProfile = cashUnitProfile;
  }

  public Integer getRate() {
    return rate;
  }

  public void setRate(Integer rate) {
    this.rate = rate;
  }

  public String getScreenType() {
    return screenType;
  }

  public void setScreenType(String screenType) {
    this.screenType = screenType;
  }

  public String getDecor() {
    return decor;
  }

  public void setDecor(String decor) {
    this.decor = decor;
  }
}
