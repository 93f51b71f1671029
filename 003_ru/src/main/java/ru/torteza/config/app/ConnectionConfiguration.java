/*
 * Holds the parsed connection settings: server profiles, the selected attribute value, proxy and
 * dialup name. Any field is null when ConnectionSection.read found no matching element, and
 * getProfiles hands out the stored array itself.
 */
package ru.torteza.config.app;

import java.util.Arrays;

/**
 * Конфигурация подключения
 *
 */
public final class ConnectionConfiguration {

    private final ServerProfile[] profiles;
    private final String selected;
    private final Proxy proxy;
    private final String dialup;

    public ConnectionConfiguration(ServerProfile[] profiles, String selected, Proxy proxy, String dialup) {
        this.profiles = profiles;
        this.selected = selected;
        this.proxy = proxy;
        this.dialup = dialup;
    }

    public final ServerProfile[] getProfiles() {
        return profiles;
    }

    public final String getDialup() {
        return dialup;
    }

    public final String getSelected() {
        return selected;
    }

    public final Proxy getProxy() {
        return proxy;
    }

    @Override
    public final String toString() {
        return "ConnectionConfiguration{" + "profiles=" + Arrays.toString(profiles) + ", selected=" + selected + ", proxy=" + proxy + ", dialup=" + dialup + '}';
    }
}
