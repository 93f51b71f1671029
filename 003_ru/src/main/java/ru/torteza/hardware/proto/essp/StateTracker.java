package ru.torteza.hardware.proto.essp;

import java.util.Arrays;

import ru.torteza.hdw.proto.essp.StateListener;

/**
 * Хранит последнее полученное состояние устройства.
 */
public final class StateTracker {
    /**
     * Device state listener
     */
    private StateListener listener;
    /**
     * array contains the last state of device
     */
    private byte lastData[];

    private StateTracker(StateListener listener) {
        if(listener == null) throw new NullPointerException("StateListener");
        this.listener = listener;
    }

    private void updateState(byte data[]) {
        if(data == null || data.length == 0) {
            return;
        }
        if(Arrays.equals(data, lastData)) {
            return;
        }
        lastData = data;
    }
    
}
