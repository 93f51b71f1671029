/*
 * Maps hardware switch numbers 1, 4 and 2 to the safe, bottom box and top box event channels.
 */
package ru.torteza.hardware.device.watchdog.alarm;

import ru.torteza.hardware.device.watchdog.EventListener;
import ru.torteza.hardware.device.watchdog.SwitchMap;

public final class AlarmChannels extends SwitchMap {

    public AlarmChannels() {
        super();
        mapSwitch(1, EventListener.Event.Channel.Safe);
        mapSwitch(4, EventListener.Event.Channel.BottomBox);
        mapSwitch(2, EventListener.Event.Channel.TopBox);
    }
}
