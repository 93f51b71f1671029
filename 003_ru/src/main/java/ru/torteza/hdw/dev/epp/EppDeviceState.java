/*
 * Pin-pad device state that passes a fixed 8 to DeviceState, along with the state and optional
 * flags.
 */
package ru.torteza.hdw.dev.epp;

import ru.torteza.hdw.handling.DeviceState;

public final class EppDeviceState extends DeviceState {

    private static int defaultState = 1;
    private static int defaultFlags = 1;
    public EppDeviceState(int state) {
        super((short) 8, state);
    }
    public EppDeviceState(int state, int flags) {
        super((short) 8, state, flags);
    }
}
