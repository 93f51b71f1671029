/*
 * Holds per-device watchdog configuration: a modem channel, a PC reset timeout, and a map from
 * switch mask to event Channel. AlarmWatchDog keeps the map returned here by reference and uses
 * each key as a mask over the controller's state byte, for example AlarmApi.SWITCH_SAFE.
 */
package ru.torteza.hardware.device.watchdog;

import java.util.HashMap;
import java.util.Map;

public class WatchDogSettings {

    private Integer modemChannel;
    private Integer pcResetTimeout;
    private Map<Integer, EventListener.Event.Channel> switchMap;

    public WatchDogSettings() {
        this.switchMap = new HashMap<Integer, EventListener.Event.Channel>();
    }

    public Integer getModemChannel() {
        return modemChannel;
    }

    public void setModemChannel(Integer modemChannel) {
        this.modemChannel = modemChannel;
    }

    public Integer getPcResetTimeout() {
        return pcResetTimeout;
    }

    public void setPcResetTimeout(Integer pcResetTimeout) {
        this.pcResetTimeout = pcResetTimeout;
    }

    public Map<Integer, EventListener.Event.Channel> getSwitchMap() {
        return switchMap;
    }

    /**
     * Setting a null map makes later addSwitch calls fail with NullPointerException.
     */
    public void setSwitchMap(Map<Integer, EventListener.Event.Channel> map) {
        this.switchMap = map;
    }

    public void addSwitch(int switchid, EventListener.Event.Channel channel) {
        switchMap.put(switchid, channel);
    }

    @Override
    public String toString() {
        return "WatchDogSettings{" + "modemChannel=" + modemChannel + ", pcResetTimeout=" + pcResetTimeout + '}';
    }
}
