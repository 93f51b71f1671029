/*
 * Describes a whole menu as a Serializable JAXB type: interface attributes, the service types as
 * repeated types elements, a screen type element, menu design, flags and the hotkey auto-assign
 * setting. State is read and written only through plain accessors. toString reports only the types
 * array.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.reference.service.ScreenType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Menu")
public class MenuStub implements Serializable {

  private static final long serialVersionUID = -8447220616430114608L;

  @XmlAttribute(name = "iface")
  private String iface;

  @XmlAttribute(name = "iclass")
  private String iclass;

  /**
   * Each array entry is written as a separate types element.
   */
  @XmlElement(name = "types")
  private ServiceTypeStub[] types;

  /**
   * An object field written as the screen_type child element and left out while null.
   */
  @XmlElement(name = "screen_type")
  private ScreenType screenType;

  @XmlAttribute(name = "mdesign")
  private String menuDesign;

  @XmlAttribute(name = "flags")
  private Integer flags;

  /**
   * A Short rather than a boolean; a null value drops the attribute.
   */
  @XmlAttribute(name = "autoassignFreeHotkeys")
  private Short autoassignFreeHotkeys;

  public MenuStub() {
  }

  public ScreenType getScreenType() {
    return screenType;
  }

  public void setScreenType(ScreenType screenType) {
    this.screenType = screenType;
  }

  public ServiceTypeStub[] getTypes() {
    return types;
  }

  public void setTypes(ServiceTypeStub[] types) {
    this.types = types;
  }

  public String getIclass() {
    return iclass;
  }

  public void setIclass(String iclass) {
    this.iclass = iclass;
  }

  public String getIface() {
    return iface;
  }

  public void setIface(String iface) {
    this.iface = iface;
  }

  public String getMenuDesign() {
    return menuDesign;
  }

  public void setMenuDesign(String menuDesign) {
    this.menuDesign = menuDesign;
  }

  public Integer getFlags() {
    return flags;
  }

  public void setFlags(Integer flags) {
    this.flags = flags;
  }

  public Short getAutoassignFreeHotkeys() {
    return autoassignFreeHotkeys;
  }

  public void setAutoassignFreeHotkeys(Short autoassignFreeHotkeys) {
    this.autoassignFreeHotkeys = autoassignFreeHotkeys;
  }

  /**
   * Arrays.toString prints null for a null array and otherwise calls each element's toString. For
   * example, an empty array gives Menu[types=[]], and the other fields never appear.
   */
  @Override
  public String toString() {
    return "Menu[types=" + Arrays.toString(types) + "]";
  }
}
