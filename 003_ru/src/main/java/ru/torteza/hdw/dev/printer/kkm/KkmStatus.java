package ru.torteza.hdw.dev.printer.kkm;

import ru.torteza.hdw.handling.DeviceState;

/**
 * State of a fiscal register as read from the device: class code 2 (kkm), state and flags.
 */
public final class KkmStatus extends DeviceState {

    public KkmStatus(int state, int flags) {
        super((short) 2, state, flags);
    }
}
