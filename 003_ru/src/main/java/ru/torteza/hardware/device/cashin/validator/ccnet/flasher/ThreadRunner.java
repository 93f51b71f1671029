package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

/**
 * An interface for running update thread.
 */
interface ThreadRunner {
	/**
	 * executes a thread
	 */
	void execute(Thread thread);
}
