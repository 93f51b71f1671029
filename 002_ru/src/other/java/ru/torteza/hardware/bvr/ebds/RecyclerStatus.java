/*
 * Wraps an integer recycler status bit mask, labelled "recycler.status", through BitMask.
 */
package ru.torteza.hardware.bvr.ebds;

import ru.torteza.hdw.BitMask;

public class RecyclerStatus extends BitMask {

    public RecyclerStatus(int mask) {
        super(RecyclerStatus.class, "recycler.status", mask);
    }
}
