/*
 * Receives changes in hopper fill level as one of the STATE_ codes below.
 */
package ru.torteza.hardware.device.hopper;

public interface HopperStateListener {
    int STATE_OK = 0x00;
    int STATE_LOW = 0x02;
    int STATE_EMPTY = 0x03;

    void onStateChanged(int state);
}
