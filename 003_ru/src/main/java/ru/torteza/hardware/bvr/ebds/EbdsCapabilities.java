/*
 * Wraps an int mask in BitMask under the label "capabilities", keyed by this class.
 */
package ru.torteza.hardware.bvr.ebds;

import ru.torteza.hdw.BitMask;

public class EbdsCapabilities extends BitMask {
    public EbdsCapabilities(int mask) {
        super(EbdsCapabilities.class, "capabilities", mask);
    }
}
