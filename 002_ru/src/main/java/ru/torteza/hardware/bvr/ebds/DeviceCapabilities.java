/*
 * Wraps an integer capability bit mask, labelled "capabilities", through BitMask.
 */
package ru.torteza.hardware.bvr.ebds;

import ru.torteza.hdw.BitMask;

public class DeviceCapabilities extends BitMask {

    public DeviceCapabilities(int mask) {
        super(DeviceCapabilities.class, "capabilities", mask);
    }
}
