/*
 * Immutable result of a system check. It combines a bitmask of detected conditions with the
 * services, suspicious files and serial ports that produced them. Checkers build it once, and
 * callers read it through the getters.
 */
package ru.torteza.security;

import java.io.File;
import java.util.List;
import java.util.Map;

public class RiskFactors {

    /**
     * Zero mask, meaning no condition was detected.
     */
    public static final int FACTOR_BASE = 0;

    /**
     * Single-bit flags OR-ed into the mask, so a mask of 3 means both virtual ports and sniffers
     * were found.
     */
    public static final int FACTOR_HAS_SERIAL_VIRTUAL_PORTS      = 1;
    public static final int FACTOR_HAS_SERIAL_SNIFFERS           = 2;

    private final int factors;

    /**
     * The lists and the map are stored as passed, not copied, so the caller's later changes show
     * through the getters.
     */
    private final List<Service> services;

    private final List<File> suspiciousFiles;

    private final Map<String, String> ports;

    public RiskFactors(int factors, List<Service> services, List<File> suspiciousFiles, Map<String, String> ports) {
        this.factors = factors;
        this.services = services;
        this.suspiciousFiles = suspiciousFiles;
        this.ports = ports;
    }

    public int getFactors() {
        return factors;
    }

    public List<Service> getServices() {
        return services;
    }

    public List<File> getSuspiciousFiles() {
        return suspiciousFiles;
    }

    public Map<String, String> getPorts() {
        return ports;
    }

    @Override
    public String toString() {
        return "RiskFactors{" + "factors=" + factors + ", services=" + services +
                ", suspiciousFiles=" + suspiciousFiles + ", ports=" + ports + '}';
    }

}
