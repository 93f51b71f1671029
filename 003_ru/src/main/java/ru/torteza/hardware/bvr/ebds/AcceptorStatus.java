/*
 * Wraps an acceptor status integer as a BitMask labelled "acceptor.status".
 */
package ru.torteza.hardware.bvr.ebds;

import ru.torteza.hdw.BitMask;

public class AcceptorStatus extends BitMask {

    private AcceptorStatus(int value) {
        super(AcceptorStatus.class, "acceptor.status", value);
    }

}
