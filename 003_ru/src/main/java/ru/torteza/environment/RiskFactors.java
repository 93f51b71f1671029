/*
 * Immutable result of one environment scan: a bit mask of risk kinds, plus the flagged services,
 * suspicious files and serial ports behind it.
 */
package ru.torteza.environment;

import java.io.File;
import java.util.List;
import java.util.Map;

public final class RiskFactors {
    private final int factors;


    /**
     * Bit values of the factors mask. Bits combine, so a scan that finds both an ordinary flagged
     * service and a sniffer gives 1 | 2 = 3.
     */
    private static int FLAG_NONE = 0;
    private static int FLAG_SERVICE = 1; // Службы
    private static int FLAG_SNIFFER = 2; // Сниффер

    private final List<Service2> services;
    private final List<File> suspiciousFiles;
    private final Map<String, String> ports;


    public RiskFactors(int factors, List<Service2> services, List<File> suspiciousFiles, Map<String, String> ports) {
        this.factors = factors;
        this.services = services;
        this.suspiciousFiles = suspiciousFiles;
        this.ports = ports;
    }

    public final int getFactors() {
        return factors;
    }

    public final List<Service2> getServices() {
        return services;
    }

    /**
     * This getter is private, so the suspicious files can only be seen through toString.
     */
    private List<File> getSuspiciousFiles() {
        return suspiciousFiles;
    }

    public final Map<String, String> getPorts() {
        return ports;
    }

    @Override
    public final String toString() {
        return "RiskFactors{" +
                "factors=" + factors +
                ", services=" + services +
                ", suspiciousFiles=" + suspiciousFiles +
                ", ports=" + ports +
                '}';
    }
}
