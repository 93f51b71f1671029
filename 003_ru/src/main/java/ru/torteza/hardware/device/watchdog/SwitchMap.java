/*
 * Records which switch numbers feed which event channels: mapSwitch registers a switch id and its
 * channel in two sets and one map, and the getters hand out those live collections, so callers'
 * changes alter this object.
 */
package ru.torteza.hardware.device.watchdog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SwitchMap {
    private Set<Integer> switchIds = new HashSet<>();
    private Set<EventListener.Event.Channel> channels = new HashSet<>();
    private Map<Integer, EventListener.Event.Channel> channelBySwitch = new HashMap<>();

    public final Map<Integer, EventListener.Event.Channel> getChannelBySwitch() {
        return channelBySwitch;
    }

    public final Set<Integer> getSwitchIds() {
        return switchIds;
    }

    /**
     * Remapping a known switch overwrites its map entry but leaves the earlier channel in the
     * channels set, so getChannels can list a channel no switch points at any more.
     */
    protected final void mapSwitch(int sw, EventListener.Event.Channel channel) {
        if(!switchIds.contains(sw)) addSwitchId(sw);
        if(!channels.contains(channel)) addChannel(channel);
        channelBySwitch.put(sw, channel);
    }

    private void addSwitchId(int sw) {
        this.switchIds.add(sw);
    }

    private void addChannel(EventListener.Event.Channel channel) {
        this.channels.add(channel);
    }

    public final Set<EventListener.Event.Channel> getChannels() {
        return channels;
    }

    public final boolean hasSwitches() {
        return !switchIds.isEmpty();
    }
}
