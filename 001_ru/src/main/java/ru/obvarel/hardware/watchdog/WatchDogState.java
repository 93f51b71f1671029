/*
 * Device state fixed to 5, the same value AbstractWatchDogDriver passes to DeviceId.
 */
package ru.obvarel.hardware.watchdog;

import ru.ralriro.model.hardware.DeviceState;

public class WatchDogState extends DeviceState {

    public WatchDogState(int state) {
        super(5, state);
    }

    public WatchDogState(int state, int reason) {
        super(5, state, reason);
    }
}
