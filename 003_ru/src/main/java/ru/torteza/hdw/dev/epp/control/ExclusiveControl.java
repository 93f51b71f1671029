/*
 * Wraps the driver's exclusive crypto mode. Every EppCrypto call first checks that the control is
 * still held, and release gives the device back by setting driver state 0; subclasses supply mac
 * and encrypt.
 */
package ru.torteza.hdw.dev.epp.control;

import ru.torteza.hdw.dev.epp.CryptoException;
import ru.torteza.hdw.dev.epp.EncryptMode;
import ru.torteza.hdw.dev.epp.EppCrypto;
import ru.torteza.hdw.dev.epp.MacMode;

/**
 * Представляет эксклюзивный контрол драйвера.
 */
public abstract class ExclusiveControl implements EppCrypto {

	private final EppDriver driver;

	/**
	 * Once true, every checked call throws IllegalArgumentException and isCryptoReady reports
	 * false.
	 */
	private boolean released = false;

	protected ExclusiveControl(EppDriver driver) {
		this.driver = driver;
	}

	@Override
	public final byte[] calculateMac(MacMode mode, byte[] data) throws CryptoException {
		checkNotReleased();
		if (mode == null) {
			throw new NullPointerException("MacMode is not set");
		}
		if (data == null) {
			throw new NullPointerException("Data is not set");
		}
		// Passes the full array length, so the whole input is covered by the MAC.
		return mac(mode, data, data.length);
	}

	@Override
	public final byte[] encryptBlock(byte[] data) throws CryptoException {
		checkNotReleased();
		if (data == null) {
			throw new NullPointerException("Data is not set");
		}
		// A single block is encrypted in ECB mode.
		return encrypt(EncryptMode.Ecb, data);
	}

	@Override
	public final byte[] getPinBlock() throws CryptoException {
		checkNotReleased();
		return null;
	}

	@Override
	public final byte[] getMacValue() throws CryptoException {
		checkNotReleased();
		return null;
	}

	@Override
	public final void resetCrypto() throws CryptoException {
		checkNotReleased();
	}

	@Override
	public final boolean isCryptoReady() {
		return !released;
	}

	@Override
	public void release() {
		// A second release throws instead of resetting the driver state again.
		checkNotReleased();
		released = true;
		driver.changeState(0);
	}

	private void checkNotReleased() {
		if (released) {
			throw new IllegalArgumentException("Control is lost");
		}
	}

}
