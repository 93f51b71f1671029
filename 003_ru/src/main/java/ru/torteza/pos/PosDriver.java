package ru.torteza.pos;

import java.util.List;

/**
 * Holds the POS device and its worker threads.
 */
public interface PosDriver {

	/**
	 * The POS device.
	 * @return
	 */
	PosDevice getDevice();
	
	/**
	 * Worker threads of the driver.
	 * @return
	 */
	List<Thread> getThreads();
}
