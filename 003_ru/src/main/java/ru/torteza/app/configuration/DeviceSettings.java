/*
 * Mutable holder for one device's type and driver strings, plus its serial and network option
 * objects. Every field starts null and is filled only through the setters. Nothing here checks
 * that the options match the type, or that either option is set.
 */
package ru.torteza.app.configuration;

import ru.torteza.hardware.device.present.NetworkOptions;
import ru.torteza.hardware.device.present.PresentDispenserOptions;

public final class DeviceSettings {
    private String type;
    private String driver;
    private PresentDispenserOptions serialOptions;
    private NetworkOptions networkOptions;

    public final NetworkOptions getNetworkOptions() {
        return this.networkOptions;
    }

    public final void setNetworkOptions(NetworkOptions networkOptions) {
        this.networkOptions = networkOptions;
    }

    public final PresentDispenserOptions getSerialOptions() {
        return this.serialOptions;
    }

    public final void setSerialOptions(PresentDispenserOptions options) {
        this.serialOptions = options;
    }

    public final String getType() {
        return this.type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getDriver() {
        return this.driver;
    }

    public final void setDriver(String driver) {
        this.driver = driver;
    }
}
