/*
 * Lease on an exclusive driver mode that can be released once; release sets driver state 0, and
 * any later release throws IllegalArgumentException.
 */
package ru.torteza.hdw.dev.epp.control;

import ru.torteza.hdw.dev.epp.EppResource;

public class ExclusiveLeaseImpl implements EppResource {

	private final EppDriver driver;

	private boolean released = false;

	public ExclusiveLeaseImpl(EppDriver driver) {
		this.driver = driver;
	}

	@Override
	public void release() {
		if (released) {
			throw new IllegalArgumentException("Control is lost");
		}
		released = true;
		driver.changeState(0);
	}

}
