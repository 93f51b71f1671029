/*
 * Mutable holder for a host and port; either may stay null, and PresentDispenser then falls back
 * to its own defaults.
 */
package ru.torteza.hardware.device.present;

public final class NetworkOptions {
    private String host;
    private Integer port;

    public NetworkOptions() {
    }

    /**
     * Private, so outside code builds instances through the no-argument constructor and the
     * setters.
     */
    private NetworkOptions(String host, Integer port) {
        this.host = host;
        this.port = port;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    public final void setPort(Integer port) {
        this.port = port;
    }

    public final String getHost() {
        return host;
    }

    public final Integer getPort() {
        return port;
    }
}
