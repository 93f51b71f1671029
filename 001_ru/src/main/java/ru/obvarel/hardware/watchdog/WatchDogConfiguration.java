/*
 * Holds one device entry of the YAML configuration; SnakeYAML fills it through the no-argument
 * constructor and setters.
 */
package ru.obvarel.hardware.watchdog;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;
import proguard.annotation.KeepGettersSetters;

@Keep
@KeepClassMembers
@KeepGettersSetters
public class WatchDogConfiguration {
    /**
     * Used as the key to pick the ImplementationFactory, so it must match a registered factory's
     * device type.
     */
    private String type;
    /**
     * Not checked here; the factory receives it along with the rest of the entry.
     */
    private String port;
    /**
     * ObvarelWatchDogFactory.loadDevices overwrites this with the entry's zero-based position in
     * the list.
     */
    private int number;

    public WatchDogConfiguration(String type, String port, int number) {
        this.type = type;
        this.port = port;
        this.number = number;
    }

    public WatchDogConfiguration() {
    }

    public String getType() {
        return type;
    }

    public String getPort() {
        return port;
    }

    public int getNumber() {
        return number;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return "WatchDogConfiguration(type=" + getType() + ", port=" + getPort() + ", number=" + getNumber() + ")";
    }
}
