/*
 * Holds connection settings: server profiles, the selected value, proxy settings and the dialup
 * string. ConSection.parse builds it, and ConSection.generate writes it back.
 */
package ru.torteza.config.add;

import java.util.Arrays;

public class ConConfiguration {
    private final ServerProfile[] profiles;
    private final String selected;
    private final Proxy proxy;
    private final String dialup;

    public ConConfiguration(ServerProfile[] profiles, String selected, Proxy proxy, String dialup) {
        this.profiles = profiles;
        this.selected = selected;
        this.proxy = proxy;
        this.dialup = dialup;
    }

    /**
     * Returns the stored array itself, not a copy. ConSection.parse leaves it null when no
     * profiles element or no profile element is found.
     */
    public ServerProfile[] getProfiles() {
        return profiles;
    }

    public String getDialup() {
        return dialup;
    }

    public String getSelected() {
        return selected;
    }

    public Proxy getProxy() {
        return proxy;
    }

    @Override
    public String toString() {
        return "ConnectionConfiguration{" + "profiles=" + Arrays.toString(profiles) + ", selected=" + selected + ", proxy=" + proxy + ", dialup=" + dialup + '}';
    }
}
