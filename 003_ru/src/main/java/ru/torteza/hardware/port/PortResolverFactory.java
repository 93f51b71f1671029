/*
 * Picks the resolver by runtime: a java.version starting with "1.6" gets SerialDevResolver, and
 * any other gets TtyPortResolver.
 */
package ru.torteza.hardware.port;

public final class PortResolverFactory {

    public static PortResolver create() {
        if (System.getProperty("java.version").startsWith("1.6")) {
            return new SerialDevResolver();
        } else {
            return new TtyPortResolver();
        }
    }

}
