/*
 * Wraps an integer acceptor status mask as a BitMask keyed "acceptor.status".
 */
package ru.torteza.hardware.bvr.ebds;

import ru.torteza.hdw.BitMask;

public class AcceptorStatus extends BitMask {

	public AcceptorStatus(int mask) {
		super(AcceptorStatus.class,"acceptor.status", mask);
	}
}
