/*
 * Static holder for one TransportModule that can be set once; a further set after a non-null value
 * throws, and getTransport returns null until then.
 */
package ru.torteza.application.transport;

import ru.torteza.ecard.TransportModule;

public final class TransportHolder {

    private static TransportModule transport;

    public static TransportModule getTransport() {
        return transport;
    }

    public static void setTransport(TransportModule instance) {
        if (transport != null) {
            throw new IllegalStateException("Instance already set");
        }
        transport = instance;
    }

}
