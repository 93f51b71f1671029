/*
 * A DeviceState that always passes the fixed code 7 to its parent, along with a state code and
 * optional flags.
 */
package ru.torteza.hdw.dev.crd.contactless;

import ru.torteza.hdw.handling.DeviceState;

public final class CardReaderState extends DeviceState {
    private static int DEVICE_STATE_ID = 1;

    private CardReaderState(int state) {
        super((short) 7, state);
    }

    private CardReaderState(int state, int flags) {
        super((short) 7, state, flags);
    }
}
