/*
 * Mutable configuration passed to watchdogs built by the factory: a modem channel and a PC reset
 * timeout, both nullable, plus a map from switch id to event channel.
 */
package ru.torteza.hardware.device.watchdog;

import java.util.HashMap;
import java.util.Map;

public final class WatchDogSettings {
    private Integer modemChannel;
    private Integer pcResetTimeout;
    private Map<Integer, EventListener.Event.Channel> channelMap = new HashMap<>();

    public final Integer getModemChannel() {
        return modemChannel;
    }

    public final void setModemChannel(Integer modemChannel) {
        this.modemChannel = modemChannel;
    }

    public final Integer getPcResetTimeout() {
        return pcResetTimeout;
    }

    public final void setPcResetTimeout(Integer pcResetTimeout) {
        this.pcResetTimeout = pcResetTimeout;
    }

    public final Map<Integer, EventListener.Event.Channel> getChannelMap() {
        return channelMap;
    }

    /**
     * Replaces the map object itself; passing null makes a later putChannel throw
     * NullPointerException.
     */
    public final void setChannelMap(Map<Integer, EventListener.Event.Channel> map) {
        this.channelMap = map;
    }

    public final void putChannel(int switchid, EventListener.Event.Channel channel) {
        this.channelMap.put(switchid, channel);
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("WatchDogSettings{");
        sb.append("modemChannel=").append(modemChannel);
        sb.append(", pcResetTimeout=").append(pcResetTimeout);
        sb.append('}');
        return sb.toString();
    }
}
