package ru.torteza.hdw.dev.printer.pos;

import ru.torteza.hdw.handling.DeviceState;

/**
 * State of a POS printer as read from the device: class code 0 (pos), the state code of
 * {@link DeviceState} and the flags (bit 0: paper near end).
 */
public final class PosStatus extends DeviceState {

    public PosStatus(int state, int flags) {
        super((short) 0, state, flags);
    }
}
