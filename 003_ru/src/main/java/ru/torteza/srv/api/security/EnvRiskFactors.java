/*
 * Carries environment risk findings as an XML-bindable value: an integer of factor codes plus the
 * suspicious files, system services and port map behind them. JAXB reads and writes the fields
 * directly, so the empty constructor serves unmarshalling while the four-argument one serves code
 * that builds a report. Getters hand out the stored references, and equals, hashCode and toString
 * all walk the same four fields.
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnvRiskFactors")
public class EnvRiskFactors {
    /**
     * Базовые факторы
     */
    public static final int FACTOR_BASE = 0;
    public static final int FACTOR_HAS_SERIAL_VIRTUAL_PORTS = 1; // эмуляция портов
    public static final int FACTOR_HAS_SERIAL_SNIFFERS = 2; // перехват данных
    /**
     * Factor code attribute whose known values are the FACTOR_ constants; it stays 0 when nothing
     * sets it.
     */
    @XmlAttribute(name = "f")
    private int factors;
    @XmlElement(name = "sf")
    private FileInfo[] suspiciousFiles;
    @XmlElement(name = "s")
    private SystemService[] services;
    /**
     * Port entries wrapped in a p element; null when none were supplied.
     */
    @XmlElementWrapper(name = "p")
    private Map<String, String> ports;

    public EnvRiskFactors() {
    }

    /**
     * Stores the arrays and map by reference, so later changes the caller makes to them show
     * through the getters.
     */
    public EnvRiskFactors(int factors, FileInfo[] suspiciousFiles, SystemService[] services, Map<String, String> ports) {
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
        return new StringBuilder("EnvRiskFactors{").
                append("factors=").append(factors).
                append(", suspiciousFiles=").append(Arrays.toString(suspiciousFiles)).
                append(", services=").append(Arrays.toString(services)).
                append(", ports=").append(ports).
                append('}').toString();
    }

    @Override
    public int hashCode() {
        // Null arrays and a null map each add 0; for example factors 1 with nothing else gives
        // 112, then 4144, 153328 and 5673136.
        int hash = 111 + this.factors;
        hash = hash * 37 + Arrays.deepHashCode(this.suspiciousFiles);
        hash = hash * 37 + Arrays.deepHashCode(this.services);
        return hash = hash * 37 + (this.ports != null ? this.ports.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final EnvRiskFactors other = (EnvRiskFactors) obj;
        if (this.factors != other.factors) {
            return false;
        }
        // deepEquals compares elements with their own equals; SystemService does not override it,
        // so service entries match only when they are the same objects.
        if (!Arrays.deepEquals(this.suspiciousFiles, other.suspiciousFiles)) {
            return false;
        }
        if (!Arrays.deepEquals(this.services, other.services)) {
            return false;
        }
        // Ports match when both are null, the same map, or equal by Map.equals.
        if (this.ports != other.ports && (this.ports == null || !this.ports.equals(other.ports))) {
            return false;
        }
        return true;
    }
}
