package ru.torteza.hdw.dev.acceptor;

import ru.torteza.hdw.handling.DeviceState;

/**
 * State of a bill acceptor: device class code 3 (bvr).
 */
public final class AcceptorState extends DeviceState {

    public AcceptorState(int state) {
        super((short) 3, state);
    }
}
