/*
 * Holds one money collection as a Serializable JAXB type. Id, date, device class and mu become
 * attributes, and the keeper becomes a child element. These five values have getters but no
 * setters, so code fills them through the full constructor. The no-argument constructor is for
 * JAXB and leaves them unset. Only payout can be changed afterwards.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MoneyCollectionNg")
public class MoneyCollectionStub implements Serializable {
  private static final long serialVersionUID = -3163851472191827515L;

  public MoneyCollectionStub()
  {

  }

  /**
   * Stores the given references as they are, and boxed arguments may be null, which drops their
   * attributes.
   */
  public MoneyCollectionStub(
      int id, Date date,
      Short deviceClass, Short menuUser, KeeperStub keeper)
  {
    this.id = id;
    this.date = date;
    this.deviceClass = deviceClass;
    this.menuUser = menuUser;
    this.keeper = keeper;
  }

  @XmlAttribute(name = "id")
  private int id;

  @XmlAttribute(name = "date")
  private Date date;

  @XmlAttribute(name = "class")
  private Short deviceClass;

  @XmlAttribute(name = "mu")
  private Short menuUser;

  @XmlElement(name = "keeper")
  private KeeperStub keeper;

  /**
   * Being primitive, payout is always written, as false unless setPayout(true) is called.
   */
  @XmlAttribute(name = "payout")
  private boolean payout = false; //признак того, что требуется сделать АИ

  public Date getDate() {
    return date;
  }

  public Short getDeviceClass() {
    return deviceClass;
  }

  public int getId() {
    return id;
  }

  public KeeperStub getKeeper() {
    return keeper;
  }

  public Short getMenuUser() {
    return menuUser;
  }

  public boolean isPayout() {
    return payout;
  }

  public void setPayout(boolean payout) {
    this.payout = payout;
  }
}
