/*
 * Pairs an IOController with the threads its driver runs on.
 */
package ru.torteza.hdw.dev.ioc;

import java.util.List;

public interface IOControllerDevice {

	IOController getController();

	List<Thread> getThreads();

}
