/*
 * Describes one network interface by name, ip, hwd and mtu, mapped by JAXB to XML attributes of
 * the same names. There are no setters, so values come only from the four-argument constructor or
 * JAXB field injection. equals and hashCode cover all four fields, while the natural ordering uses
 * name alone.
 */
package ru.torteza.srv.api.iface;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkDevice")
public class NetworkDevice implements Comparable<NetworkDevice> {
  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "ip")
  private String ip;

  @XmlAttribute(name = "hwd")
  private String hwd;

  @XmlAttribute(name = "mtu")
  private int mtu;

  /**
   * JAXB needs a no-argument constructor; with it the strings stay null and mtu stays 0 until
   * unmarshalling fills them.
   */
  public NetworkDevice() {
  }

  public NetworkDevice(String name, String ip, String hwd, int mtu) {
    this.name = name;
    this.ip = ip;
    this.hwd = hwd;
    this.mtu = mtu;
  }

  public String getHwd() {
    return hwd;
  }

  public String getIp() {
    return ip;
  }

  public int getMtu() {
    return mtu;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return new StringBuilder().
        append("iface[name=").
        append(name).
        append(",ip=").
        append(ip).
        append(",hwd=").
        append(hwd).
        append(",mtu=").
        append(mtu).
        append("]").
        toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final NetworkDevice other = (NetworkDevice) obj;
    if ((this.name == null) ? (other.name != null) : !this.name.
        equals(other.name)) {
      return false;
    }
    if ((this.ip == null) ? (other.ip != null) : !this.ip.equals(other.ip)) {
      return false;
    }
    if ((this.hwd == null) ? (other.hwd != null) : !this.hwd.equals(other.hwd)) {
      return false;
    }
    if (this.mtu != other.mtu) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Starts at 295, which is 5 times 59, then folds in each field with multiplier 59, and a null
    // field adds 0: for null strings and mtu 0 the value goes 295, 17405, 1026895, 60586805.
    int hash = 295 + (this.name != null ? this.name.hashCode() : 0);
    hash = hash * 59 + (this.ip != null ? this.ip.hashCode() : 0);
    hash = hash * 59 + (this.hwd != null ? this.hwd.hashCode() : 0);
    return hash = hash * 59 + this.mtu;
  }

  @Override
  public int compareTo(NetworkDevice o) {
    // Orders by name only, in String order; a null name on either side throws
    // NullPointerException.
    return getName().compareTo(o.getName());
  }
}
