/*
 * Calls run directly on the caller's thread and starts no new thread.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

final class SynchronousRunner implements ThreadRunner {
	@Override
	public final void execute(Thread th) {
		th.run();
	}
}
