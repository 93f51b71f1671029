/*
 * Device state whose type tag is fixed at 50 and passed to DeviceState together with the state
 * mask.
 */
package ru.torteza.pos;

import ru.torteza.hdw.handling.DeviceState;

public final class PosDeviceState extends DeviceState {

	/**
	 * @param state Base state mask.
	 */
	public PosDeviceState(int state) {
		super((short)50, state);
	}
	
	private PosDeviceState(int state, int flags) {
		super((short)50, state, flags);
	}
	
}
