/*
 * Wraps an int mask in BitMask under the label "recycler.status", keyed by this class.
 */
package ru.torteza.hardware.bvr.ebds;

import ru.torteza.hdw.BitMask;

public class RecyclerStatus extends BitMask {
    public RecyclerStatus(int mask) {
        super(RecyclerStatus.class, "recycler.status", mask);
    }
}
