package ru.torteza.hardware.device.cashin.validator.ccnet.flasher;

/**
 * 
 * Стратегия запуска потока обновления прошивки
 * 
 *
 */
final class ThreadRestarter implements ThreadRunner {
	@Override
	public final void execute(Thread thread) {
		// A thread that has already been started cannot be passed again.
		thread.start();
	}
}
