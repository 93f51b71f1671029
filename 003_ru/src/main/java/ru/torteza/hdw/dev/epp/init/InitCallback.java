package ru.torteza.hdw.dev.epp.init;

/**
 * Представляет собой колбэк интерфейс.
 */
public interface InitCallback extends Runnable {

	/**
	 * Separate from run, so a callback can be invoked directly or handed to a thread.
	 */
	void execute();

}
