package ru.obvarel.hardware.watchdog;

import java.util.List;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;
import proguard.annotation.KeepGettersSetters;

/**
 * Root of the YAML file read by ObvarelWatchDogFactory. SnakeYAML builds it through the
 * no-argument constructor and setters. devices stays null when the file has no list.
 */
@Keep
@KeepClassMembers
@KeepGettersSetters
public class Configuration {
    private List<WatchDogConfiguration> devices;

    public Configuration(List<WatchDogConfiguration> devices) {
        this.devices = devices;
    }

    public Configuration() {

    }

    public List<WatchDogConfiguration> getDevices() {
        return devices;
    }

    public void setDevices(List<WatchDogConfiguration> devices) {
        this.devices = devices;
    }

    @Override
    public String toString() {
        return "Configuration(devices=" + getDevices() + ")";
    }
}
