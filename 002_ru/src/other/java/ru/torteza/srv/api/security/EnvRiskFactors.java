/*
 * Holds a snapshot of risk signs found in the workstation environment for XML transfer: an int of
 * flag bits, arrays of suspicious files and system services, and a string map of ports. JAXB reads
 * and writes the private fields directly under the short names f, sf, s and p. Objects are
 * read-only apart from construction and unmarshalling. Equals and hashCode both use the same four
 * fields and compare the arrays deeply.
 */
package ru.torteza.srv.api.security;

import java.util.Arrays;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.srv.api.oth.FileInfo;

/**
 * Объект описания факторов рисков окружения
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnvRiskFactors")
public class EnvRiskFactors {
  /**
   * Value with no flag bits set; each flag below takes its own bit, so both together give 0x01 |
   * 0x02 = 0x03.
   */
  public static final int FACTOR_BASE = 0x00;
  /** среди последовательных портов присутствуют виртуальные*/
  public static final int FACTOR_HAS_SERIAL_VIRTUAL_PORTS = 0x01;
  /** есть сниффер последовательных портов*/
  public static final int FACTOR_HAS_SERIAL_SNIFFERS = 0x02;

  @XmlAttribute(name = "f")
  private int factors;
  @XmlElement(name = "sf")
  private FileInfo[] suspiciousFiles;
  @XmlElement(name = "s")
  private SystemService[] services;
  @XmlElementWrapper(name = "p")
  private Map<String, String> ports;

  /**
   * No-argument constructor needed by JAXB; all fields stay zero or null until unmarshalling fills
   * them.
   */
  public EnvRiskFactors(){}
  /**
   * Stores the arrays and map by reference without copying, so later changes by the caller show
   * through the getters.
   */
  public EnvRiskFactors(int factors, FileInfo[] suspiciousFiles,
                        SystemService[] services, Map<String, String> ports) {
    this.factors = factors;
    this.suspiciousFiles = suspiciousFiles;
    this.services = services;
    this.ports = ports;
  }

  public int getFactors() {
    return factors;
  }

  public FileInfo[] getSuspiciousFiles() {
    return suspiciousFiles;
  }

  public SystemService[] getServices() {
    return services;
  }

  public Map<String, String> getPorts() {
    return ports;
  }

  @Override
  public String toString() {
    return "EnvRiskFactors{" + "factors=" + factors +
        ", suspiciousFiles=" + Arrays.toString(suspiciousFiles) +
        ", services=" + Arrays.toString(services) +
        ", ports=" + ports + '}';
  }

  @Override
  public int hashCode() {
    // Mixes the fields with multiplier 37; null arrays and a null map add 0, so factors 1 with
    // nothing else gives ((3*37+1)*37)*37*37 = 5673136.
    int hash = 3;
    hash = 37 * hash + this.factors;
    hash = 37 * hash + Arrays.deepHashCode(this.suspiciousFiles);
    hash = 37 * hash + Arrays.deepHashCode(this.services);
    hash = 37 * hash + (this.ports != null ? this.ports.hashCode() : 0);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    final EnvRiskFactors other = (EnvRiskFactors) obj;
    if (this.factors != other.factors)
      return false;
    if (!Arrays.deepEquals(this.suspiciousFiles, other.suspiciousFiles))
      return false;
    if (!Arrays.deepEquals(this.services, other.services))
      return false;
    // Two null maps count as equal; otherwise Map.equals decides.
    if (this.ports != other.ports &&
        (this.ports == null || !this.ports.equals(other.ports)))
      return false;
    return true;
  }
}
