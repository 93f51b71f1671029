/*
 * Abstract InitDevice base whose getDeviceOptions always returns null.
 */
package ru.torteza.hdw.dev.epp.init;

public abstract class InitDeviceBase implements InitDevice {

	private static byte[] keyData;

	private static byte[] keyCheck;

	@Override
	public final InitOptions getDeviceOptions() {
		return null;
	}

}
